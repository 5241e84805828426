/*
 * Backs a RecyclerView of swipeable cards, one for each entry in the shared Kiwi.buttons list, and
 * changes that list's order and contents in place. onCreateViewHolder inflates each card through
 * inflateViewHolder, and bindViewHolder fills it from the matching ButtonData and attaches click
 * and swipe listeners. The delete and settings actions need the finished-tutorial flag and an
 * unlocked device, while the call action needs only the flag and hands off to the
 * PermissionRequester. onItemMove reorders the list during drags. The shared preferences field is
 * set whenever a view holder is built, so it is in place before any bound listener reads it.
 */
package nl.priravan.kiwi;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.Collections;

public class PhoneCardAdapter extends com.daimajia.swipe.a.a_2 implements ItemTouchListener {
    public interface PermissionRequester{
        void requestPhonePermission();
    }

    private SharedPreferences preferences;
    private PermissionRequester requester;

    public PhoneCardAdapter(PermissionRequester requester) {
        this.requester = requester;
    }

    /**
     * Returns true when the keyguard is not in restricted input mode. Otherwise it shows a
     * one-button notice and returns false so the caller stops. The KeyguardManager comes from the
     * application context, while the dialog is built on the caller's context.
     */
    private boolean ensureUnlocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) Kiwi.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.unlock_msg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            return false;
        }

        return true;
    }

    @Override
    public void onItemSwiped(int position) {

    }

    @Override
    public int getItemCount() {
        // The count reads the shared list directly, so any code that changes Kiwi.buttons has to
        // notify this adapter.
        return Kiwi.buttons.size();
    }

    @Override
    public int b(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when it moves or when an
        // earlier item is deleted.
        return position;
    }

    public PhoneCardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with no parent, so the root's XML layout attributes are not
        // applied. The params set next give each card full width and the height of its content.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.phone_card_layout, null, false);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        PhoneCardViewHolder viewHolder = new PhoneCardViewHolder(view);
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only PhoneCardViewHolder instances.
        bindViewHolder((PhoneCardViewHolder)viewHolder, position);
    }

    /**
     * Runs on every bind, so each bind creates a new timer and new listener objects, and the
     * setOnClickListener calls replace the ones set on earlier binds.
     */
    public void bindViewHolder(final PhoneCardViewHolder holder, final int position) {
        // position is fixed at bind time. The listeners below read the holder's current adapter
        // position instead, since a drag moves the cards without binding them again.
        ButtonData data = Kiwi.buttons.get(position);

        String buttonText = data.getText();
        Bitmap buttonImage = data.getImage();
        int backgroundColour = data.getBgColor();
        int textColour = data.getTextColor();

        // Fires once after two seconds; restarted from the swipe listener below
        final CountDownTimer timer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                holder.swipeLayout.i();
            }
        };

        holder.buttonText.setText(buttonText);
        holder.surfaceView.setBackgroundColor(backgroundColour);
        holder.buttonText.setTextColor(textColour);
        holder.image.setImageBitmap(buttonImage);
        // The tutorial wires the card's face to its steps; a bind leaves the face with no action.
        holder.surfaceView.setOnClickListener(null);

        holder.swipeLayout.findViewById(R.id.phonecard_right_bottom_deletebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of these actions is ignored until the tutorialDone preference is true, and
                // the flag defaults to false when it is absent.
                if(!preferences.getBoolean("tutorialDone", false)) return;
                // The unlock check runs after the tutorial check, so a locked device shows its
                // notice only once the tutorial is done.
                if(!ensureUnlocked(holder.itemView.getContext())) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
                builder.setMessage(R.string.delete_message);
                builder.setTitle(R.string.delete_title);

                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes by the holder's current position, and only after the user
                        // confirms in the dialog.
                        Kiwi.buttons.remove(holder.getAdapterPosition());
                        holder.swipeLayout.a(false);
                        // Refreshes every card instead of reporting a single removal, so all
                        // remaining cards rebind against the shortened list.
                        notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        holder.swipeLayout.findViewById(R.id.phonecard_right_bottom_settingsbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!preferences.getBoolean("tutorialDone", false)) return;
                if(!ensureUnlocked(holder.itemView.getContext())) return;
                Intent intent = new Intent(Kiwi.appContext, ButtonSettingsActivity.class);
                // The activity is started from the application context, which belongs to no
                // activity task, so Android requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The current adapter position is passed as buttonPos, so the value stays correct
                // after drags.
                intent.putExtra("buttonPos", holder.getAdapterPosition());
                Kiwi.appContext.startActivity(intent);
            }
        });

        holder.swipeLayout.findViewById(R.id.phonecard_bottom_view_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike delete and settings, this action does not check the keyguard.
                if(!preferences.getBoolean("tutorialDone", false)) return;

                // The chosen index is written to shared static state before the requester is
                // called, so it is already set when the request runs.
                Kiwi.buttonIndex = holder.getAdapterPosition();
                requester.requestPhonePermission();
            }
        });

        holder.swipeLayout.a(new SwipeLayout.SwipeListener() {
            @Override
            public void a(SwipeLayout layout) {}

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

            @Override
            public void b(SwipeLayout layout) {
                if(!preferences.getBoolean("tutorialDone", false)) return;

                // Cancelling and then starting restarts the two-second countdown. Triggers at 0 s
                // and 1.5 s therefore give one onFinish, at 3.5 s.
                timer.cancel();
                timer.start();
            }

            @Override
            public void c(SwipeLayout layout) {}

            @Override
            public void d(SwipeLayout layout) {}

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
        });
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves one card by a chain of neighbour swaps. From 1 to 3, the code swaps (1,2) and then
        // (2,3), so the card at 1 lands at 3 and the cards at 2 and 3 shift to 1 and 2. The else
        // branch walks the other way, and equal positions swap nothing.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(Kiwi.buttons, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(Kiwi.buttons, i, i - 1);
            }
        }
        // Reports a single move and does not rebind the cards.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Holds the views of one card and sets up its two swipe edges once, when the holder is
     * created.
     */
    public class PhoneCardViewHolder extends RecyclerView.ViewHolder {
        private SwipeLayout swipeLayout;
        private ImageView image;
        private TextView buttonText;
        private LinearLayout surfaceView;
        private LinearLayout rightBottomView;
        private LinearLayout leftBottomView;

        public PhoneCardViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout)itemView.findViewById(R.id.swipelayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, itemView.findViewById(R.id.phonecard_bottom_view_right));
            // phonecard_bottom_view_left is also the click target for the call action in
            // bindViewHolder.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.phonecard_bottom_view_left));

            image = (ImageView)itemView.findViewById(R.id.phonecard_image);
            buttonText = (TextView)itemView.findViewById(R.id.phonecard_buttonText);
            surfaceView = (LinearLayout)itemView.findViewById(R.id.phonecard_surface_view);
            rightBottomView = (LinearLayout)itemView.findViewById(R.id.phonecard_bottom_view_right);
            leftBottomView = (LinearLayout)itemView.findViewById(R.id.phonecard_bottom_view_left);

            // Writes the adapter-wide preferences field on each holder creation and loads the same
            // named file every time. This ensures the field is set before any bound listener reads
            // it.
            preferences = Kiwi.appContext.getSharedPreferences("kiwisettings", Context.MODE_PRIVATE);
        }
    }
}
