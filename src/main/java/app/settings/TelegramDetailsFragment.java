/*
 * Shows one alert item passed in the fragment arguments: its alarm time with a rough elapsed-time
 * suffix, a short or long description chosen by a settings bit mask, and, when the item carries a
 * location, an embedded map in a child fragment. The details panel sits over the map. Tapping the
 * map curtain slides the panel off screen (up in portrait, left otherwise), and
 * collapseMapIfExpanded slides it back. onCreateView loads the item and settings first, then
 * onActivityCreated restores the expanded flag, attaches the map and calls updateDisplay. The
 * expanded flag survives recreation through the saved instance state.
 */
package app.settings;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.fragments.MapFragment;
import de.privemex.mobile.models.PriveMexLocation;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.PriveMexWeatherWarning;
import model.Displayable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TelegramDetailsFragment extends BaseFragment {

    /**
     * Created in createMapFragment, which runs only when the item has a location; expandMap,
     * collapseMap and the layout callbacks in updateDisplay call into it and expect it to be set.
     */
    private MapFragment mapFragment;
    /**
     * Null when the arguments lack the key; updateDisplay then leaves the three text views
     * untouched.
     */
    private Displayable telegram;
    private TextView addressTextView;
    private TextView detailsTextView;
    private TextView dateTimeTextView;
    private AppSettings settings;
    /**
     * Restored in onActivityCreated before the map fragment is built, because createMapFragment
     * and updateDisplay both read it.
     */
    private boolean mapExpanded = false;
    /**
     * True when the item is a PriveMexTelegram with a location; mapAvailable becomes true once the
     * map fragment has been committed. Location without a map makes updateDisplay show the no-map
     * curtain instead.
     */
    private boolean hasLocation = false;
    private boolean mapAvailable = false;

    private ScrollView scrollView;
    private LinearLayout scrollViewHolder;

    private View mapCurtain;
    private View noMapCurtain;

    /**
     * Read once in onActivityCreated; every expand, collapse and layout step uses it to pick
     * vertical movement in portrait and horizontal movement for any other value.
     */
    private int orientation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments there is no item to show, so creation fails at once.
        Bundle bundle = getArguments();
        if (bundle == null)
            throw new NullPointerException("Bundle is null");
        settings = AppSettings.getInstance(getContext());
        telegram = bundle.getParcelable("de.privemex.mobile.EXTRA_TELEGRAM");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_telegram_details,
                container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onActivityCreated.
        outState.putBoolean("isMapExpanded", mapExpanded);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        orientation = getActivity().getResources().getConfiguration().orientation;

        addressTextView = (TextView) findRequiredView(view, R.id.addressTextView);
        detailsTextView = (TextView) findRequiredView(view, R.id.detailsTextView);
        dateTimeTextView = (TextView) findRequiredView(view, R.id.dateTimeTextView);
        scrollView = (ScrollView) findRequiredView(view, R.id.scrollView);

        mapCurtain = findRequiredView(view, R.id.map_curtain);
        noMapCurtain = findRequiredView(view, R.id.nomap_curtain);

        // In landscape this holder, not the scroll view, is the view that slides and gets shifted.
        scrollViewHolder = view.findViewById(R.id.scrollViewHolder);

        if (savedInstanceState != null) {
            mapExpanded = savedInstanceState.getBoolean("isMapExpanded");
        }
        // Only a PriveMexTelegram carries a location. Other Displayable types never get a map.
        hasLocation =
                ((telegram instanceof PriveMexTelegram) &&
                        ((PriveMexTelegram) telegram).getLocation() != null);

        // The && short-circuits, so the cast and createMapFragment run only for a PriveMexTelegram
        // with a location.
        if (hasLocation && createMapFragment((PriveMexTelegram) telegram))
        {
            mapAvailable = true;
            FragmentTransaction fragmentTransaction =
                    getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_map, mapFragment);
            fragmentTransaction.commit();
        }

        // Runs last because it needs the views found above, the restored flag and mapAvailable.
        updateDisplay();
    }

    /**
     * Scrolls the details to the top, shows the map bar and animates the panel out by its own
     * size. In portrait a 600 px tall scroll view goes to translationY -600; otherwise the holder
     * moves left by its width. The map padding is then cleared.
     */
    private void expandMap() {
        mapExpanded = true;
        scrollView.smoothScrollTo(0, 0);
        mapFragment.setMapBarVisible(true);

        ObjectAnimator slide;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            slide = ObjectAnimator.ofFloat(scrollView, "translationY", -scrollView.getHeight());
        } else {
            slide = ObjectAnimator.ofFloat(scrollViewHolder, "translationX", -scrollViewHolder.getWidth());
        }
        slide.start();
        mapFragment.setPadding(0, 0, 0, 0);
    }

    /**
     * Reverses expandMap: hides the map bar, gives the map padding where the panel will sit again,
     * and animates the translation back to 0.
     */
    private void collapseMap() {
        mapExpanded = false;
        mapFragment.setMapBarVisible(false);

        ObjectAnimator slide;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Top padding is the curtain's screen y plus the panel height, e.g. a curtain at 300
            // and a 500 px panel give 800.
            mapFragment.setPadding(0, getScreenY(mapCurtain) + scrollView.getHeight(), 0, 0);
            // A restored expanded state moved the panel by margins; they go back to 0 as well.
            shiftVertically(scrollView, 0);
            slide = ObjectAnimator.ofFloat(scrollView, "translationY", 0);
        } else {
            // In landscape the panel width becomes the map's left padding.
            mapFragment.setPadding(scrollView.getWidth(), 0, 0, 0);
            shiftHorizontally(scrollViewHolder, 0);
            slide = ObjectAnimator.ofFloat(scrollViewHolder, "translationX", 0);
        }
        slide.start();
    }

    /**
     * Fills the texts and wires the curtain; anything that needs measured sizes is deferred to a
     * global layout listener, because heights, widths and screen positions are not known before
     * layout.
     */
    private void updateDisplay() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm");
        if (telegram != null) {
            int showMode = settings.getShowMode();
            String dateTimeString;
            if (telegram instanceof PriveMexWeatherWarning) {
                // Weather warnings print their UTC timestamp, but the elapsed time below uses
                // getDate for every type.
                dateTimeString = "Alarmzeit: " + sdf.format(((PriveMexWeatherWarning)telegram).getUtcTimestamp());
            } else {
                dateTimeString = "Alarmzeit: " + sdf.format(telegram.getDate());
            }
            Date now = new Date();
            // Whole minutes from getDate to now, truncated by integer division.
            long elapsedMinutes = (now.getTime() - telegram.getDate().getTime()) / 1000 / 60;
            // The suffix appears only above 1 minute. Under 90 it is in minutes, under a day in
            // whole hours (150 gives "vor 2 Stunden"), and under 365 days in whole days. One
            // minute or less, a future date or a year or more leaves the plain time.
            if (elapsedMinutes > 1) {
                if (elapsedMinutes < 90) {
                    dateTimeString = dateTimeString + " (vor " + elapsedMinutes + " Minuten)";
                } else if (elapsedMinutes < 60*24) {
                    dateTimeString = dateTimeString + " (vor " + elapsedMinutes/60 + " Stunden)";
                } else if (elapsedMinutes < 60*24*365) {
                    dateTimeString = dateTimeString + " (vor " + elapsedMinutes/60/24 + " Tagen)";
                }
            }
            dateTimeTextView.setText(dateTimeString);

            // Bit 1 picks the short texts and wins over bit 2, so a mode of 3 shows short texts.
            // With neither bit set the two text views keep whatever the layout holds.
            if ((showMode & 1) > 0) {
                addressTextView.setText(telegram.getShortDescription());
                detailsTextView.setText(telegram.getShortDetail());
            } else if ((showMode & 2) > 0) {
                addressTextView.setText(telegram.getLongDescription());
                detailsTextView.setText(telegram.getDetail());
            }
        }

        // With a map, the curtain becomes a click target that expands it and the bar follows the
        // restored flag. With a location but no map, the no-map curtain replaces it. Without a
        // location the curtain is hidden.
        if (hasLocation) {
            if (mapAvailable) {
                mapCurtain.setClickable(true);
                mapCurtain.setFocusable(true);
                mapCurtain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandMap();
                    }
                });
                mapFragment.setMapBarVisible(mapExpanded);
            } else {
                mapCurtain.setVisibility(View.GONE);
                noMapCurtain.setVisibility(View.VISIBLE);
            }
        } else {
            mapCurtain.setVisibility(View.GONE);
        }

        // layout-dependent positioning has to wait until the curtain has been laid out
        if (hasLocation && mapAvailable) {
            ViewTreeObserver observer;
            if (!mapExpanded) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    observer = mapCurtain.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mapCurtain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    // Portrait padding equals the curtain's top in screen pixels.
                                    mapFragment.setPadding(0, getScreenY(mapCurtain), 0, 0);
                                }
                            });
                } else {
                    observer = mapCurtain.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mapCurtain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    mapFragment.setPadding(scrollView.getWidth(), 0, 0, 0);
                                }
                            });
                }
            } else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    observer = mapCurtain.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mapCurtain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    // Margins of minus the height above and plus the height below
                                    // place the panel one full height above its slot; collapseMap
                                    // resets them to 0.
                                    shiftVertically(scrollView, -scrollView.getHeight());
                                }
                            });
                } else {
                    observer = mapCurtain.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    mapCurtain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    // Same as the portrait case, moved left by the holder's width.
                                    shiftHorizontally(scrollViewHolder, -scrollViewHolder.getWidth());
                                }
                            });
                }
            }
        }
    }

    /**
     * Returns true only when the map was expanded and has just been collapsed. False means nothing
     * changed, so the caller knows whether the event was handled.
     */
    public boolean collapseMapIfExpanded() {
        if (mapExpanded) {
            collapseMap();
            return true;
        }
        return false;
    }

    /**
     * getLocationOnScreen fills x then y, so this is the view's top in pixels on the whole screen,
     * not relative to its parent.
     */
    private int getScreenY(final View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Builds the map fragment with bar visibility matching the restored flag and the item's
     * location when there is one. The caller takes true as the map being available and commits it.
     */
    private boolean createMapFragment(PriveMexTelegram telegram) {
        mapFragment = new MapFragment();

        if (mapExpanded) {
            mapFragment.setMapBarVisible(true);
        } else {
            mapFragment.setMapBarVisible(false);
        }

        if (telegram != null) {
            PriveMexLocation loc = telegram.getLocation();
            if (loc != null) {
                mapFragment.setLocation(loc);
            }
        }

        return true;
    }

    /**
     * The opposite right margin keeps the view's width unchanged. Callers pass pixels, here a view
     * width. The view must have margin layout params (the panel holder's are FrameLayout's), or the
     * cast throws.
     */
    private void shiftHorizontally(View view, int offset)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(offset, 0, -offset, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * A top margin of offset with the opposite bottom margin keeps the height: offset -500 gives
     * top -500 and bottom 500. The view must have LinearLayout params, or the cast throws.
     */
    private void shiftVertically(View view, int offset)
    {
        LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(0, offset, 0,-offset);
        view.setLayoutParams(layoutParams);
    }
}
