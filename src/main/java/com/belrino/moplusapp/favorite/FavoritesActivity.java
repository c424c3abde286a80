/*
 * Shows the user's favorite contacts in a grid, with an empty placeholder and add buttons that
 * open FavContactListActivity. onCreate runs four steps in order: layout, view lookup and grid
 * setup, listeners, then processLogic, which registers for contact and Gmail updates and loads
 * favorites off the UI thread. Later reloads, from onResume or an update callback, go through
 * refreshUI, which fetches on a worker thread and swaps the list in on the UI thread. A long press
 * offers removal, which unmarks the contact and drops it from the shared list in place.
 */
package com.belrino.moplusapp.favorite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ContactUpdateListener;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.view.AutoGrayImageView;
import com.belrino.moplusapp.view.AutoGrayImageView.ColorMode;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSGmailContactMgr;
import com.belrino.tiger.api.HSGmailContactMgr.IGmailContactChangeObserver;
import com.belrino.tiger.api.IContactMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * favorites 联系人收藏界面
 */
public class FavoritesActivity extends BaseActivity implements ContactUpdateListener,IGmailContactChangeObserver{

	private GridView gv_favorites;
	private View rl_nofavorites;
	private AutoGrayImageView iv_init_add;
	AutoGrayImageView iv_add_favorites;	
	/**
	 * Static, so the last loaded list outlives this activity instance and is seen by findViewById
	 * on the next create. The adapter holds this same object, because each reassignment is
	 * followed by setList or initGridView.
	 */
	static List favoriteContacts;
	FavoritesGridAdapter adapter;
	IContactMgr contactMgr;
	
	protected static final int GETCONTACT_REQUESTCODE = 2;
	/**
	 * Can run more than once. When no adapter exists one is created; otherwise the existing
	 * adapter is pointed at the current list, and the click listener is set again each time.
	 */
	final void initGridView(){
		if (favoriteContacts == null) {
			favoriteContacts = new ArrayList();
		}
		if (adapter == null) {
			adapter = new FavoritesGridAdapter(this,favoriteContacts);
		} else {
			adapter.setList(favoriteContacts);
		}
		gv_favorites.setAdapter(adapter);
		gv_favorites.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The contact is passed to the info screen as an extra, with father_activity
				// naming this screen as the caller.
				IContactBase contact = (IContactBase)adapter.getItem(position);
				Intent intent = new Intent(FavoritesActivity.this, FavContactInfoActivity.class);
				intent.putExtra("father_activity", FavoritesActivity.class.getSimpleName());
				intent.putExtra("contact", contact);
				startActivity(intent);
				AnalyticsTracker.logEvent("Favorites_Buddy_Clicked", new HashMap<String, String>());
				Logger.log("Favorites_Buddy_Clicked");
			}
		});
	}
	
	private Dialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: findViewById builds the grid before setListener attaches to it, and
		// processLogic updates views that findViewById looked up.
		loadViewLayout();
		findViewById();
		setListener();
		processLogic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContactManager.removeContactUpdateListener(this);
		HSGmailContactMgr.removeObserver(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Reloads each time the screen returns to the front, so favorites changed elsewhere
		// appear; on first start this runs alongside the load started in processLogic.
		refreshUI();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	protected void loadViewLayout() {
		setContentView(R.layout.favorites);
	}

	protected void findViewById() {
		iv_init_add = (AutoGrayImageView) findViewById(R.id.InitAdd);
		iv_init_add.setColorMode(ColorMode.Color);
		gv_favorites = (GridView) findViewById(R.id.favorites_gridview);
		rl_nofavorites = findViewById(R.id.RLNofavorites);
		gv_favorites.setEmptyView(rl_nofavorites);
		// Chooses the placeholder visibility from any list left in the static field, before the
		// asynchronous load finishes.
		if(favoriteContacts == null || favoriteContacts.isEmpty())
		{
			rl_nofavorites.setVisibility(View.VISIBLE);
		}else{
			rl_nofavorites.setVisibility(View.INVISIBLE);
		}
		iv_add_favorites = (AutoGrayImageView)findViewById(R.id.addfromcontact);
		iv_add_favorites.setBackgroundResource(R.drawable.selector_btn_addfromcontact);
		iv_add_favorites.setOnClickListener(this);
		initGridView();
		setTitle();
	}

	
	protected void processLogic() {
		contactMgr = HSEngineTiger.getInstance().getContactMgr();
		ContactManager.addContactUpdateListener(this);
		HSGmailContactMgr.addObserver(this);
		// getFavoriteContacts runs off the UI thread; only the list assignment and view changes
		// are posted back, since views must be touched on the UI thread.
		new Thread(new Runnable() {
			
			public void run() {
				final List loaded = contactMgr.getFavoriteContacts();
				runOnUiThread(new Runnable() {
					
					public void run() {
						favoriteContacts = loaded;
						// With no favorites the add-from-contacts button is hidden, while the
						// InitAdd button stays wired to the same action.
						if (favoriteContacts.size() == 0) {
							iv_add_favorites.setVisibility(View.INVISIBLE);
						} else {
							iv_add_favorites.setVisibility(View.VISIBLE);
						}
						initGridView();
					}
				});
			}
		}).start();
	}

	protected void setListener() {
		iv_init_add.setOnClickListener(this);
		gv_favorites.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				AnalyticsTracker.logEvent("Favorites_Contact_LongPressed");
				Logger.log("ihsflurry","Favorites_Contact_LongPressed = ");
				final IContactBase contact = (IContactBase)adapter.getItem(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
				builder.setItems(new String[]{FavoritesActivity.this.getString(R.string.remove_from_favorites)}, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AnalyticsTracker.logEvent("Favorites_Deleted");
						Logger.log("ihsflurry","Favorites_Deleted = ");
						contact.markFavorite(false);
						// Removing from favoriteContacts also shrinks the adapter's list, since
						// both refer to the same object, so notifyDataSetChanged is enough to
						// redraw.
						favoriteContacts.remove(contact);
						adapter.notifyDataSetChanged();
					}
				});
				AlertDialog alert = builder.create();
				// The dialog is recorded in the inherited alerts collection before it is shown.
				alerts.add(alert);
				alert.show();
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Built before the switch but used only by the two add cases, which share one handler.
		Intent intent = new Intent(this, FavContactListActivity.class);
		
		switch (v.getId()) {
		case R.id.ll_back:
			Map param = new HashMap();
			param.put("From", "UI");
			AnalyticsTracker.logEvent("Favorites_BackButton_Clicked",param);
			
			Logger.log("ihsflurry","Favorites_BackButton_Clicked" + param.toString());
			ActivityTreeManager.backSuperActivity(this);
			break;
		case R.id.InitAdd:
		case R.id.addfromcontact:
			AnalyticsTracker.logEvent("Favorites_Added");
			Logger.log("ihsflurry","Favorites_Added = ");
			intent.putExtra("father_activity", FavoritesActivity.class.getSimpleName());
			startActivity(intent);
			
			break;
		}
	}
	
	
	@Override
	public void onContactUpdated(Set updates) {
		// Any contact change triggers a full reload rather than applying the given set of updates.
		refreshUI();
	}
	

	private void setTitle(){
	
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.menu).setVisibility(View.GONE);
		TextView tvTitle = (TextView)findViewById(R.id.title);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.favorites);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			Map param = new HashMap();
			param.put("From", "Hardware");
			AnalyticsTracker.logEvent("Favorites_BackButton_Clicked",param);
			Logger.log("ihsflurry","Favorites_BackButton_Clicked = " + param.toString());
			ActivityTreeManager.backSuperActivity(this);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onGmailContactsUpdated(List contacts) {
		refreshUI();
	}
	
	// Reloads the favorites in the background and updates the views on the UI thread
	private void refreshUI(){
		new Thread(new Runnable() {
			
			public void run() {
				final List loaded = contactMgr.getFavoriteContacts();
				runOnUiThread(new Runnable() {
					
					public void run() {
						favoriteContacts = loaded;
						if (favoriteContacts.size() == 0) {
							iv_add_favorites.setVisibility(View.INVISIBLE);
						} else {
							iv_add_favorites.setVisibility(View.VISIBLE);
						}
						// When no adapter exists yet, only the field and the button are updated; a
						// later initGridView picks up the new list.
						if (adapter != null) {
							adapter.setList(favoriteContacts);
						}
					}
				});
			}
		}).start();
	}
}
