package in.gov.valberio.maadhaarplus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.beans.MessageBean;
import in.gov.valberio.maadhaarplus.util.MessagesDBHelper;

/**
 * This class instantiates and binds the relevant views for displaying stored
 * messages for a resident user. In addition, it provides event handlers for
 * short and long clicks. Long click is for deleting the message and a short
 * click shows the complete text of the message.
 * 
 * 
 */

public class MessageListViewAdapter extends
        RecyclerView.Adapter<MessageListViewAdapter.MessageViewHolder> {
    /**
     * Static, so all adapter instances share one message array, and the delete handler reassigns
     * it for all of them.
     */
    private static MessageBean[] messages;
    private RecyclerView recycler_view;
    private String uid;

    public MessageListViewAdapter(MessageBean[] messageList, String uid) {
        messages = messageList;
        this.uid = uid;
    }

    /**
     * Removes item at specified position in list view.
     * 
     * @param position
     *            - position of item in list
     */
    public void removeAt(int position) {
        // Redraws the whole list from the current array; the array itself must already be reloaded
        // by the caller.
        notifyDataSetChanged();
        notifyItemRangeChanged(position, messages.length);        
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return messages.length;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        MessageBean message = messages[position];
        
        // Type "A" shows the alert icon, "I" the notification icon, and anything else the unknown
        // icon; a null type throws here.
        if(message.getMsgtype().equals("A")){
            // recycler_view must be set through setRecyclerView before the first bind, or this
            // throws a NullPointerException.
            holder.msgTypeImage.setImageDrawable(recycler_view.getContext().getResources().getDrawable(R.drawable.ic_alert_warning));
        } else if(message.getMsgtype().equals("I")){
            holder.msgTypeImage.setImageDrawable(recycler_view.getContext().getResources().getDrawable(R.drawable.notification));
        } else {
            holder.msgTypeImage.setImageDrawable(recycler_view.getContext().getResources().getDrawable(R.drawable.ic_unknown));            
        }
        holder.senderName.setText(message.getsender_name());
        holder.msgRecvdDate.setText(message.getmsgtsAsDate());
        holder.msgText.setText(message.getmessage());
        // The id is copied onto the holder, but the delete handler looks the message up by
        // position in the array.
        holder.msgid = message.getMsgid();
        holder.msgSubject.setText(message.getSubject());
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.messages_card_layout, parent, false);
        MessageViewHolder holder = new MessageViewHolder(itemView);
        return holder;
    }

    
    /**
     * Refreshes the contents of the list view (basically calls
     * notifyDataSetChanged).
     */
    public void refreshList(){
        notifyDataSetChanged();
    }
    
    /**
     * Sets the recycler view instance.
     * 
     * @param mRecyclerView
     *            - An instance of the RecyclerView.
     */
    public void setRecyclerView(RecyclerView mRecyclerView) {
        recycler_view = mRecyclerView;
    }

    /**
     * Custom view holder, that binds data from the message structure to views
     * in the list view.
     * 
     * 
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder
                                implements View.OnClickListener, View.OnLongClickListener{

        protected long msgid;
        protected ImageView msgTypeImage;
        protected TextView senderName;
        protected TextView msgText;
        protected TextView msgRecvdDate;
        protected TextView msgSubject;
        protected String msgtype;
        
        private  Context ctx_view_holder;
        
        public MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.ctx_view_holder = itemView.getContext();
            msgTypeImage = (ImageView) itemView.findViewById(R.id.msg_item_image);
            senderName = (TextView) itemView.findViewById(R.id.msg_from);
            msgText = (TextView) itemView.findViewById(R.id.msg_text);
            msgRecvdDate = (TextView) itemView.findViewById(R.id.msg_received_date);
            msgSubject = (TextView) itemView.findViewById(R.id.msg_subject);
        }

        @Override
        public boolean onLongClick(View v) {
            // A long click only asks for confirmation; nothing is deleted until "Yes" is pressed,
            // and the dialog cannot be dismissed another way.
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            
            builder.setMessage("Selected message will be deleted. Are you sure?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessagesDBHelper msghelper = new MessagesDBHelper(v.getContext());
                    // The position is read when "Yes" is pressed, not when the dialog opens, so it
                    // reflects the holder's current place in the list.
                    int position = getPosition();
                    // Delete the message, then reload the latest messages from DB.
                    msghelper.deleteMessage(messages[position].getMsgid());
                    // Reloads the messages of the resident whose list this is, ALL ones included.
                    messages = msghelper.getDataArrayOnUid(uid);
                    // Called after the reload so the redraw and the item count come from the fresh
                    // array.
                    removeAt(position);
                    Toast.makeText(v.getContext(), "Messages deleted", Toast.LENGTH_SHORT).show();                   
                    // The helper is closed only after both database calls have finished.
                    msghelper.close();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            
            AlertDialog alert_parent = builder.create();
            alert_parent.show();
            // The buttons exist only after show(), so the icons are set after the dialog is
            // displayed.
            alert_parent.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(ctx_view_holder.getResources().getDrawable(R.drawable.ic_yes), null, null, null);
            alert_parent.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ctx_view_holder.getResources().getDrawable(R.drawable.ic_no), null, null, null);
            return true;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx_view_holder);
            builder.setTitle("Message");
            builder.setCancelable(true);
            // Setting dialog message
            LinearLayout layout = new LinearLayout(ctx_view_holder);
            TextView txtMessage = new TextView(ctx_view_holder);
            txtMessage.setPadding(5, 5, 5, 5);
            // Shows the full text from the bound view, which may be clipped on the card.
            txtMessage.setText(msgText.getText());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(txtMessage);
            builder.setView(layout);
            builder.setCancelable(true);
            // The empty listener still closes the dialog, since the builder's buttons dismiss it
            // by default.
            builder.setNegativeButton("Close",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();

            // This dialog has no positive button, so it may be absent.
            Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setCompoundDrawablesWithIntrinsicBounds(ctx_view_holder.getResources().getDrawable(R.drawable.ic_yes), null, null, null);
            }
            // The negative button is always set above, so no null check is needed here, unlike the
            // positive one.
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ctx_view_holder.getResources().getDrawable(R.drawable.ic_no), null, null, null);

        }
  
    }
}
