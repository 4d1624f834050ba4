/*
 * Supplies the action view for a status menu item. That view is an image button in overflow-button
 * style whose dot icon is chosen by the status field, and whose clicks go to a
 * StatusButtonClickListener. The provider also reports that the item has a submenu.
 */
package de.privemex.mobile.activity;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import de.privemex.mobile.R;

public class StatusActionProvider extends ActionProvider {

    Context context = null;

    final StatusClickListener clickListener = new StatusClickListener(this);

    StatusListener listener;

    /**
     * Values 0, 1 and 2 each select a dot icon; any other value leaves the current image in place.
     */
    int status = 0;

    private ImageButton statusButton;


    public StatusActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The icon can only be set after onCreateActionView has created statusButton; calling it
     * earlier throws NullPointerException.
     */
    final void  updateStatusIcon() {
        switch(status)
        {
            case 0:
                this.statusButton.setImageResource(R.drawable.punkt_gr_32x32);
                break;

            case 1:
                this.statusButton.setImageResource(R.drawable.punkt_ge_32x32);
                break;

            case 2:
                this.statusButton.setImageResource(R.drawable.punkt_ro_32x32);
                break;
        }

    }


    @Override
    public View onCreateActionView() {
        LayoutInflater inflater = LayoutInflater.from(this.context);

        inflater.inflate(R.layout.ab_status_view_dropdown, null);


        PopupWindow pw = new PopupWindow();


        pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        inflater.inflate(R.layout.ab_status_view2, null);

        // The button is built in code with the overflow button style attribute so that it matches
        // the other action bar buttons.
        statusButton = new ImageButton(context, null, R.attr.actionOverflowButtonStyle);


        statusButton.setOnClickListener(new StatusButtonClickListener(this));

        // The icon is set at once so that a new view already shows the current status.
        this.updateStatusIcon();

        return statusButton;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }



}
