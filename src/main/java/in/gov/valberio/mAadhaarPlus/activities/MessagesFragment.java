/*
 * Lists the stored notifications for one resident in a RecyclerView. onCreateView takes the
 * resident id from the "uid" argument, sets up the list and calls renderView. renderView reads
 * every matching row from MessagesDBHelper into an array of MessageBean. A MessageGridView task
 * then builds a MessageListViewAdapter for that array and attaches it on the UI thread.
 */
package in.gov.valberio.maadhaarplus.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.adapter.MessageListViewAdapter;
import in.gov.valberio.maadhaarplus.beans.MessageBean;
import in.gov.valberio.maadhaarplus.util.MessagesDBHelper;

public class MessagesFragment extends Fragment {

	private View rootView;

	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	/**
	 * Resident id whose messages are queried; also handed to the adapter.
	 */
	private String UID = "";

	public MessagesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_messages, container,
				false);
		getActivity().setTitle("My Notifications");
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		UID = getArguments().getString("uid");
		mRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.recycler_view31);
		mLayoutManager = new LinearLayoutManager(rootView.getContext());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Fixed size tells the RecyclerView that adapter content changes do not alter its own
		// dimensions, so it can skip resizing itself.
		mRecyclerView.setHasFixedSize(true);
		renderView(rootView);
		return rootView;
	}

	/**
	 * Fetches the messages from Message DB and updates the RecyclerView
	 * 
	 * @param view
	 */
	private void renderView(View view) {
		MessagesDBHelper dbmsg = new MessagesDBHelper(view.getContext());
		Cursor c = dbmsg.getDataOnUid(UID);
		// On an empty result moveToFirst returns false and getCount is 0, so the array is empty
		// and the loop never runs.
		c.moveToFirst();
		MessageBean[] messages = new MessageBean[c.getCount()];
		// Columns are looked up by name on every row; each bean copies one row, and moveToNext
		// advances the cursor to match the next index.
		for (int i = 0; i < c.getCount(); i++) {
			MessageBean bean = new MessageBean();
			bean.setrecipient_uid(c.getString(c.getColumnIndex("uid")));
			bean.setmessage(c.getString(c.getColumnIndex("message")));
			bean.setsender_name(c.getString(c.getColumnIndex("msgfrom")));
			bean.setmsgts(c.getLong(c.getColumnIndex("msgts")));
			bean.setMsgid(c.getInt(c.getColumnIndex("msgid")));
			bean.setMsgtype(c.getString(c.getColumnIndex("msgtype")));
			bean.setSubject(c.getString(c.getColumnIndex("subject")));
			messages[i] = bean;
			c.moveToNext();
		}
		// Cursor and helper can be closed before the task starts because every value has already
		// been copied into the beans.
		c.close();
		dbmsg.close();
		new MessageGridView().execute(messages);
	}

	// this async class populates the recycler view
	private class MessageGridView extends
			AsyncTask<MessageBean, Void, String> {

		MessageListViewAdapter adapter;
		MessageBean[] messages;

		@Override
		protected String doInBackground(MessageBean... params) {
			messages = params;
			// The adapter is only constructed here; attaching it to the view waits for
			// onPostExecute on the UI thread.
			adapter = new MessageListViewAdapter(params, UID);
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			adapter.setRecyclerView(mRecyclerView);
			mRecyclerView.setAdapter(adapter);
			// A new default LinearLayoutManager, vertical like the first, replaces the one set in
			// onCreateView.
			mLayoutManager = new LinearLayoutManager(rootView.getContext());
			mRecyclerView.setLayoutManager(mLayoutManager);
		}
	}
}
