/*
 * Lists chapter entries, each row showing a title, three annotation counters and an indent for its
 * level. setContent copies the given list and refreshes the view; until it is called the list
 * reports no rows. Each counter's group is hidden when its count is zero.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.entities.BookContent;

import java.util.ArrayList;
import java.util.List;

public class BookContentAdapter extends BaseAdapter {

    private Context mContext;
    private List<BookContent> bookContentList;
    /**
     * Indent per nesting level, read once from a dimension resource.
     */
    private final float MARGIN;

    public BookContentAdapter(Context context) {
        mContext = context;
        MARGIN = mContext.getResources().getDimension(R.dimen.content_level_margin);
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the rows until
     * setContent is called again.
     */
    public void setContent(List<BookContent> bookContentList) {
        this.bookContentList = new ArrayList<BookContent>(bookContentList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list is null before setContent is first called, so the count is then 0.
        return bookContentList == null ? 0 : bookContentList.size();
    }

    @Override
    public BookContent getItem(int position) {
        return bookContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.book_content_item, null);
        }
        BookContent bookContent = bookContentList.get(position);
        ((TextView) convertView.findViewById(R.id.text_chapter)).setText(bookContent
                .getChapterTitle());
        ((TextView) convertView.findViewById(R.id.text_annotation_1)).setText(String
                .valueOf(bookContent.getAnnotationCount1()));
        ((TextView) convertView.findViewById(R.id.text_annotation_2)).setText(String
                .valueOf(bookContent.getAnnotationCount2()));
        ((TextView) convertView.findViewById(R.id.text_annotation_3)).setText(String
                .valueOf(bookContent.getAnnotationCount3()));
        // Each counter group is hidden at zero: counts of 0, 2 and 0 show only the second group.
        convertView.findViewById(R.id.annotation_1).setVisibility(
                bookContent.getAnnotationCount1() > 0 ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.annotation_2).setVisibility(
                bookContent.getAnnotationCount2() > 0 ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.annotation_3).setVisibility(
                bookContent.getAnnotationCount3() > 0 ? View.VISIBLE : View.GONE);

        // Indent nested chapters according to their level
        int level = bookContent.getLevel();
        // Level 1 gets no margin and each further level adds one MARGIN on both the left and the
        // right; with a 20-pixel MARGIN, level 3 gets 40 pixels on each side.
        if (level > 0) {
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_book_content);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            ((RelativeLayout.LayoutParams) params).setMargins((int) ((level - 1) * MARGIN), 0,
                    (int) ((level - 1) * MARGIN), 0);
            layout.setLayoutParams(params);
        }
        return convertView;
    }
}
