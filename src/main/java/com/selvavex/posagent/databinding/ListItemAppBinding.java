/*
 * Binds the list_item_app layout to typed fields for its icon, label and package-name views. Both
 * inflate overloads end in bind, which looks up each required child and throws if any is absent,
 * so a returned binding always has all three views set. The root is cast to LinearLayout, so the
 * layout's root must be one.
 */
package com.selvavex.posagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvavex.posagent.R;

public final class ListItemAppBinding implements ViewBinding {
    public final ImageView appIcon;
    public final TextView appLabel;
    public final TextView appPackageName;
    private final LinearLayout rootView;

    private ListItemAppBinding(LinearLayout rootView, ImageView appIcon, TextView appLabel, TextView appPackageName) {
        this.rootView = rootView;
        this.appIcon = appIcon;
        this.appLabel = appLabel;
        this.appPackageName = appPackageName;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ListItemAppBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout attributes from XML get no parent to build layout
        // params for.
        return inflate(inflater, null, false);
    }

    public static ListItemAppBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false returns the item root itself rather than the parent,
        // which is what bind needs; attaching is done separately below.
        View root = inflater.inflate(R.layout.list_item_app, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ListItemAppBinding bind(View rootView) {
        // id tracks the first missing child, so the exception names that view rather than an
        // earlier one that was found.
        int id = R.id.app_icon;
        ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
        if (appIcon != null) {
            id = R.id.app_label;
            TextView appLabel = ViewBindings.findChildViewById(rootView, id);
            if (appLabel != null) {
                id = R.id.app_package_name;
                TextView appPackageName = ViewBindings.findChildViewById(rootView, id);
                if (appPackageName != null) {
                    return new ListItemAppBinding((LinearLayout) rootView, appIcon, appLabel, appPackageName);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
