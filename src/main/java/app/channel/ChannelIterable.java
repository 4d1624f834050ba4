/*
 * Anything whose elements can be walked through a ChannelIterator.
 */
package app.channel;

public interface ChannelIterable {
    ChannelIterator iterator();
}
