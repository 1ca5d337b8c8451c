package com.prinodex.policeone.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinodex.policeone.R;
import com.prinodex.policeone.data.UIConfig;
import com.prinodex.policeone.data.block.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link BaseAdapter} backing a comments list.
 * <p>
 */
public class CommentsListAdapter extends BaseAdapter {

    private static final String MAIL_TO_STRING = "editor@newsdesk.example";
    private static final String MAIL_SUBJECT_STRING = "Article Comment Complaint Submitted";
    /**
     * Shared by every row. 'hh' is the 12-hour clock, so the AM/PM marker tells morning and evening
     * apart.
     */
    private static final SimpleDateFormat COMMENT_DATE_FORMAT = new SimpleDateFormat("MMMM d yyyy hh:mm a", Locale.US);

    private Context context;
    private List<Comment> comments;

    private View.OnClickListener flagClickListener;

    /**
     * Create a new CommentListAdapter backed inside of a given {@link Context}.
     * <p>
     * @param context Context within which to present the items from the comments list.
     */
    public CommentsListAdapter(Context context) {
        super();
        this.context = context;
        comments = new ArrayList<>();
        // One listener serves all rows; the row is found from the clicked view's tag.
        flagClickListener = new OnFlagClickListener();
    }

    /**
     * Appends a list of {@link Comment} blocks to the comments list.
     * <p>
     * @param list comments to append to the end of the comments list
     */
    public void addComments(List<Comment> list) {
        // Duplicates are kept. Callers must call notifyDataSetChanged themselves after this.
        comments.addAll(list);
    }

    /**
     * Clears all the comments from the list.
     * <p>
     */
    public void clearComments() {
        comments.clear();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.comment_block, parent, false);
        }

        View flagButtonLayout = convertView.findViewById(R.id.flag_button_layout);
        flagButtonLayout.setOnClickListener(flagClickListener);
        // The tag must be reset on every bind, or a recycled view would carry the position of the
        // row it showed before.
        flagButtonLayout.setTag(position);


        // set the background color on every bind so recycled views keep alternating colors
        LinearLayout commentLayout = convertView.findViewById(R.id.comment_layout);

        // Even positions are grey and odd ones white, so rows 0, 2 and 4 are grey.
        if ((position % 2) == 0) {
            commentLayout.setBackgroundColor(context.getResources().getColor(R.color.comments_bkground_grey));
        } else {
            commentLayout.setBackgroundColor(context.getResources().getColor(R.color.comments_bkground_white));
        }

        Comment comment = getItem(position);

        TextView headerView = convertView.findViewById(R.id.header_comment_text);
        headerView.setText(String.format("%s | %s", comment.getUserName(), COMMENT_DATE_FORMAT.format(comment.getPostDate())));

        TextView textView = convertView.findViewById(R.id.block_text);
        textView.setText(getItem(position).getText());

        TextView flagButtonTitle = convertView.findViewById(R.id.flag_button_title);
        flagButtonTitle.setTextColor(UIConfig.getCommentFlagColor(context));

        return convertView;
    }

    private class OnFlagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds the position set in getView. If the list is cleared or refilled
            // between bind and click, it can point to a different comment.
            int tag = (Integer) v.getTag();
            Comment comment = getItem(tag);

            // include the Comment ID in the body so the flagged comment can be identified
            String bodyText = comment.getText() + " Comment ID: " + comment.getId();

            // For text "Hi" and id 42, the body is "Hi Comment ID: 42" followed by a blank line
            // and the device line.
            String appendedText = bodyText + "\n\nSent from my Android device";

            Uri uri = Uri.fromParts("mailto", MAIL_TO_STRING, null);
            // ACTION_SENDTO with a mailto URI offers only apps that handle email.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT_STRING);
            intent.putExtra(Intent.EXTRA_TEXT, appendedText);
            context.startActivity(Intent.createChooser(intent, "Send email"));
        }
    }
}
