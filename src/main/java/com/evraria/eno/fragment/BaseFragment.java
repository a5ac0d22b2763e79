package com.evraria.eno.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evraria.eno.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the home page's fragments: the view comes from setContentView, the refresh button calls
 * refresh(), and getHelper() gives the database helper.
 */
public abstract class BaseFragment extends Fragment {

	private DatabaseHelper mHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return setContentView(inflater, container, savedInstanceState);
	}

	public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/** The refresh button's action; nothing unless a fragment overrides it. */
	public void refresh() {
	}

	/** The database helper, taken on first use and released when the fragment is destroyed. */
	public synchronized DatabaseHelper getHelper() {
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return mHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			if (mHelper != null) {
				OpenHelperManager.releaseHelper();
				mHelper = null;
			}
		}
	}
}
