/*
 * Hosts one BasicFragment, chosen by the "FRAGMNET_TYPE" extra (4 when absent) through
 * ActivityNavigator.createFragment, and places it in R.id.container. Activity results, back
 * presses and non-empty permission results are all forwarded to that fragment, so it owns the
 * screen's behaviour.
 */
package com.evsania.hcreditshort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.BasicFragment;
import com.evsania.hcreditshort.utils.ActivityNavigator;

public class SecurityActivity extends BasicFragmentActivity
{
	private int fragmentType;
	/**
	 * Set in onCreate; every forwarding override assumes it is already there.
	 */
	private BasicFragment fragment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is never called, so back closes the activity only if the fragment
		// finishes it.
		fragment.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_security);

		fragmentType = getIntent().getIntExtra("FRAGMNET_TYPE", 4);
		fragment = (BasicFragment) ActivityNavigator.createFragment(fragmentType);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Empty grant arrays, which Android delivers when a request is interrupted, are dropped
		// before they reach the fragment.
		if (grantResults.length == 0)
			return;

		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
