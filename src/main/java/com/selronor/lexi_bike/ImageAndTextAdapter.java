/*
 * Spinner adapter over a string array, where every row is inflated from one layout that may hold
 * an icon, a main text and a second text. The constructor used picks the icon source: a TypedArray
 * indexed by position, or, with the app-name constructor, the installed application icon found by
 * treating each string as a package name. getView fills only the texts and clears the icon, while
 * getDropDownView also sets the icon, so icons show only in the open list.
 */
package com.selronor.lexi_bike;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAndTextAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private Context mContext;
	private String[] mStrings = null;
	/**
	 * Null selects the package-icon mode in the dropdown.
	 */
	private TypedArray mIcons = null;
	private String[] mAppName = null;
	private int mViewResourceId;

	public ImageAndTextAdapter(Context context, int textViewResourceId, String[] strings, TypedArray icons) {
		super(context, textViewResourceId, strings);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings = strings;
		mIcons = icons;
		mViewResourceId = textViewResourceId;
	}

	public ImageAndTextAdapter(Context context, int textViewResourceId, String[] strings, String[] appname) {
		super(context, textViewResourceId, strings);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings = strings;
		mIcons = null;
		mAppName = appname;
		mViewResourceId = textViewResourceId;
		// Only this constructor stores the context, which the package-icon mode uses.
		mContext = context;
	}

	@Override
	public int getCount() {
		return mStrings.length;
	}

	@Override
	public String getItem(int position) {
		// Positions past the end give an empty string rather than an exception.
		if (mStrings.length > position) {
			return mStrings[position];
		}
		return "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View _getDropdownView(int position, View convertView, ViewGroup parent) {
		ImageView icon = null;
		TextView text = null;

		// A new row is inflated on each call and convertView is not reused, so each row starts
		// from the layout's defaults.
		View view = mInflater.inflate(mViewResourceId, null);
		if (mIcons != null) {
			icon = view.findViewById(R.id.option_icon);
			if (icon != null) {
				icon.setImageDrawable(mIcons.getDrawable(position));
			}
		} else {
			icon = view.findViewById(R.id.option_icon);
			PackageManager pm = mContext.getPackageManager();
			Drawable appIcon = null;
			try {
                // If no package has this name, the error is logged and the icon keeps whatever the
                // layout gives it.
                appIcon = pm.getApplicationIcon(mStrings[position]);
				if (icon != null) {
					icon.setImageDrawable(appIcon);
				}
            } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
            }
		}

		text = view.findViewById(R.id.option_text);
		if (text != null) {
			if (mStrings.length > position) {
				text.setText(mStrings[position]);
			}
		}

		if (mAppName != null) {
			text = view.findViewById(R.id.option_text2);
			if (text != null) {
				if (mAppName.length > position) {
					text.setText(mAppName[position]);
				}
			}
		}

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView icon = null;
		TextView text = null;

		View view = mInflater.inflate(mViewResourceId, null);
		icon = view.findViewById(R.id.option_icon);
		if (icon != null) {
			icon.setImageDrawable(null);
		}

		text = view.findViewById(R.id.option_text);
		if (text != null) {
			if (mStrings.length > position) {
				text.setText(mStrings[position]);
			}
		}

		if (mAppName != null) {
			text = view.findViewById(R.id.option_text2);
			if (text != null) {
				if (mAppName.length > position) {
					text.setText(mAppName[position]);
				}
			}
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return _getDropdownView(position, convertView, parent);
	}
}
