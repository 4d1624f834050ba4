/*
 * Keeps up to capacity Displayable entries, ordered newest first by timestamp. It drops any entry
 * whose timestamp is already present and trims the oldest entries when the list is over capacity.
 * The list can be written to a private app file with Java serialization, oldest entry first. load
 * reads it back by passing each object through add, so order, duplicates and capacity are applied
 * again, and entries already in memory are merged rather than replaced. When persistent is set,
 * each add, clear and remove rewrites the file at once; otherwise they only set dirty, and flush
 * writes the file.
 */
package de.privemex.mobile;

import android.content.Context;

import model.Displayable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.ListIterator;

public class TelegramCache {

	private static final Displayable [] EMPTY_ENTRIES = {}; 
	
    private int capacity;
    private LinkedList entries = new LinkedList();
    private String fileName = "cache";
    private boolean persistent = false;
    private boolean dirty = false;
    private Context context;
    
    
    @SuppressWarnings("unused")
	public TelegramCache(int capacity, Context context) {
        this.context = context;
        this.capacity = capacity;
    }

    @SuppressWarnings("unused")
	public TelegramCache(int capacity, String filename, Context context) {
        this.context = context;
        this.capacity = capacity;
        this.fileName = filename;
    }
    
    // Read the cached data from the configured file
    private synchronized void readFromFile(String fileName, Context context) throws IOException, ClassNotFoundException{
        FileInputStream fis = context.openFileInput(fileName);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Reads until the underlying file has no bytes left. Each object goes through add, so
            // with persistent off every entry read also sets dirty.
            while(fis.available() > 0){
                add((Displayable)ois.readObject());
            }
        } finally {
            fis.close();
        }
    }

    // Write the cached data to the configured file, oldest entry first
    private synchronized void writeToFile(String fileName, Context context) throws IOException{
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Starts at the tail and walks backwards, so the oldest entry is written first and
            // reading the file back re-adds entries from oldest to newest.
            ListIterator li = entries.listIterator(entries.size());
            while (li.hasPrevious()) {
                oos.writeObject(li.previous());
            }
            oos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Returns false and changes nothing when an entry with the same timestamp exists. Example:
     * with timestamps [30, 20, 10] and a new entry at 25, the scan stops at 20; set puts 25 in its
     * place and add reinserts 20 after it, giving [30, 25, 20, 10]. With capacity 3, the 10 is
     * then dropped from the tail.
     */
    public synchronized boolean add(Displayable t) {
        long ts = t.getTimestamp();
        if (!entries.isEmpty()) {
            ListIterator li = entries.listIterator();
            boolean append = true;
            Displayable d = null;
            while (li.hasNext()) {
                d = (Displayable) li.next();
                long tts = d.getTimestamp();
                if (ts == tts) {
                    return false;
                } else if (ts > tts) {
                    // We are at an entry older than the telegram
                    append = false;
                    break;
                }
            }
            if (append) {
                // The telegram is older than all entries
                li.add(t);
            } else {
                // Replaces the older entry d with t and reinserts d right after it, which places t
                // just before the first entry older than it.
                li.set(t);
                li.add(d);
            }
            while (entries.size() > capacity) {
                entries.removeLast();
            }
        } else {

            entries.add(t);
        }

        if (persistent) { // Write out the cache to the persistent store
            try {
                writeToFile(this.fileName, this.context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
        	dirty = true;
        }
            
        return true;
    }
    
    public synchronized void clear() {
    	entries.clear();
    	
        if (persistent) { // Write out the cache to the persistent store
	        try {
				writeToFile(this.fileName, this.context);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        else {
        	dirty = true;
        }
    }
    
    
    public void load() throws IOException, ClassNotFoundException {
		readFromFile(fileName, context);
	}
    
    public synchronized void remove(Displayable t) {
    	entries.remove(t);
    	
        if (persistent) { // Write out the cache to the persistent store
	        try {
				writeToFile(this.fileName, this.context);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        else {
        	dirty = true;
        }
    }
    
    // write to disk if commit is needed
    
    public void flush() throws IOException{
    	if (!dirty) return;
        writeToFile(this.fileName, this.context);
    }

    public synchronized Displayable[] toArray() {
        return (Displayable[]) entries.toArray(EMPTY_ENTRIES);
    }
}
