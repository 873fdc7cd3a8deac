/*
 * Lists every resident profile stored on the device and acts as the hub for adding profiles,
 * resetting passwords, help and about. renderView reads all residents through DBHelper, turns each
 * into a JSON string with Gson and keeps them in residentsAsJson. It then hands that array to an
 * AsyncTask whose onPostExecute installs a ListViewAdapter on the RecyclerView. Finally it
 * invalidates the options menu, so onPrepareOptionsMenu can enable the delete and reset entries
 * from the array length. renderView runs in onCreate and again in onResume, so coming back from a
 * child screen reloads the list.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.adapter.ListViewAdapter;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.DBHelper;

import java.util.ArrayList;

public class UsersGridActivity extends Activity implements View.OnClickListener
{

	/**
	 * Rebuilt on every renderView call; onPrepareOptionsMenu reads its length to enable or disable
	 * menu entries.
	 */
	private String[] residentsAsJson;
	private ImageButton addProfile_Button;
	private ActionBar actionBar;
	/**
	 * Saved by onCreateOptionsMenu; onPrepareOptionsMenu writes to this reference rather than to
	 * its own parameter.
	 */
	private Menu MENU;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	public static AssetManager assets;
	
	public UsersGridActivity()
	{
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gridviewactivity, menu);
		MENU = menu;
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Zero stored profiles disables delete and reset-password, since neither has anything to
		// act on; one or more enables both.
		if(residentsAsJson.length>0)
		{
			MENU.findItem(R.id.mnu_deleteprofile).setEnabled(true);
			MENU.findItem(R.id.mnu_reset_password).setEnabled(true);
		}
		else
		{
			MENU.findItem(R.id.mnu_deleteprofile).setEnabled(false);
			MENU.findItem(R.id.mnu_reset_password).setEnabled(false);
		}
		return true;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_main);
        
        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true); 
        
        addProfile_Button = (ImageButton) findViewById(R.id.btnAddProfile);
        addProfile_Button.setOnClickListener(this);
        
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // Tells RecyclerView that its own size does not change with the adapter contents.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        
        renderView();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs right after onCreate as well, so the first launch renders twice; later it picks up
		// profiles added, deleted or changed elsewhere.
		renderView();
	}
	
	private void renderView()
	{
		DBHelper db = new DBHelper(getApplicationContext());
    	ArrayList<ResidentProfile> residents = db.getAllResidents();
    	
    	// Sized to the resident count; an empty database gives a zero-length array and an empty
    	// list.
    	residentsAsJson = new String[residents.size()];
    	
    	Gson gson = new Gson();
    	
    	for(int i = 0; i < residents.size(); i++)
    	{
    		residentsAsJson[i] = gson.toJson(residents.get(i));
    	}
        
        new UserGridView().execute(residentsAsJson);
        
        // Makes the framework call onPrepareOptionsMenu again, so the enabled state follows the
        // new count.
        invalidateOptionsMenu();
        
	}
   
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btnAddProfile)
		{
			Intent intent = new Intent(UsersGridActivity.this, CreateProfileActivity.class);			
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
    
	//============================================================================================================//
	//														GRID CHANGES FROM HERE
	//============================================================================================================//
    private class UserGridView extends AsyncTask <String, Void, String>
    {
    	String[] residents;

		@Override
		protected String doInBackground(String... params)
		{
			// No real background work: the array is only kept so that onPostExecute, on the main
			// thread, can build the adapter.
			residents = params;
			return null;
		}

		@Override
		protected void onPostExecute(String response)
		{
			ListViewAdapter mAdapter = new ListViewAdapter(residents);
			mAdapter.setRecyclerView(mRecyclerView);
			mRecyclerView.setAdapter(mAdapter);
			// Replaces the manager set in onCreate with a new one, which is vertical by default.
			mLayoutManager = new LinearLayoutManager(UsersGridActivity.this);
			mRecyclerView.setLayoutManager(mLayoutManager);
		}

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.mnu_addprofile:
		{
			// Reuses onClick, so the menu entry and the button open the create screen the same
			// way.
			findViewById(R.id.btnAddProfile).performClick();
			return true;
		}

		case R.id.mnu_deleteprofile:
		{
			// The menu entry only shows a hint and deletes nothing itself.
			Toast.makeText(UsersGridActivity.this, "Long press a profile to delete", Toast.LENGTH_SHORT).show();
			return true;
		}

		case R.id.mnu_reset_password:
		{
			Intent ir = new Intent(UsersGridActivity.this, ResetPasswordActivity.class);
			startActivity(ir);	
			return true;
		}

		case R.id.mnu_help:
		{
			showHelp();
			return true;
		}

		case R.id.mnu_about:
		{
			Intent i = new Intent(UsersGridActivity.this, About.class);
			startActivity(i);
			return true;
		}

		default:
		{
			return super.onOptionsItemSelected(item);
		}
		}
	}
	
	private void showHelp()
	{
		Context context = getApplicationContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		WebView helpview = new WebView(this);
		// The help page is loaded from the app's assets under web/help.html.
		helpview.loadUrl("file:///android_asset/web/help.html");
		
		layout.addView(helpview);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);   
		builder.setTitle("Help");
		builder.setView(layout);
		builder.setCancelable(true);
		builder.setNeutralButton("Close",new DialogInterface.OnClickListener() 
		{					            	
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
				dialog.cancel();	        
	        }
		});
		
		AlertDialog alert= builder.create();
		alert.show();
	}
	
	 @Override
	 public void onBackPressed() 
	 {
		 AlertDialog.Builder builder=new AlertDialog.Builder(this);     	    
    	 builder.setMessage(getResources().getString(R.string.app_label_name) + " will close. Continue?");	 	
    	 // Not cancelable, so the user has to pick Yes or No; touching outside the dialog does not
    	 // dismiss it.
    	 builder.setCancelable(false);       
    	 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    	 {        
    		 public void onClick(DialogInterface dialog, int id)
    		 {		            	  			                
    			 // The screen finishes only on Yes; super.onBackPressed is never called, so Back
    			 // alone never closes it.
    			 UsersGridActivity.this.finish();	                
    		 }
    	 });       
    	 builder.setNegativeButton("No", new DialogInterface.OnClickListener()
    	 {
    		 public void onClick(DialogInterface dialog, int id)
    		 {
    			 dialog.cancel();
    		 }
    	 });
    	 AlertDialog alert_parent = builder.create();	    
    	 alert_parent.show();        
	 }
}
