/*
 * Fills chat rows from a list of message maps and shows emoji codes in the text as pictures.
 * getView reuses a recycled row through its tagged ViewHolder. It then sets the icon, darkens it
 * for a marked hero, colours system messages yellow and passes the text through withEmoji, which
 * looks each code up as a drawable of the app's own package.
 */
package com.fensabex.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fensabex.weidotaclient.IconView;
import com.fensabex.weidotaclient.R;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat rows (R.layout.chat_item) over the caller's live list of messages. Each message is a map
 * with "name", "icon", "said", "msg_type" and "mark".
 */
public class ChatAdapter extends BaseAdapter {
	/**
	 * The msg_type value whose text is drawn yellow; any other value, or none, is drawn white.
	 */
	private static final int SYS = 2;
	/** Emoji codes in what was said: "f" and three digits, f000 to f120. */
	private static final Pattern EMOJI = Pattern.compile("f[01]\\d\\d");

	/**
	 * Held as given, not copied, so rows show whatever the caller later puts in this list.
	 */
	private final List<Map<String, Object>> data;
	private final Context context;

	public ChatAdapter(List<Map<String, Object>> data, Context context) {
		this.data = data;
		this.context = context;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled one is offered; its three views are found once
		// and kept in the ViewHolder tag, so reused rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_item, null);
			holder = new ViewHolder();
			holder.img = (IconView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.said = (TextView) convertView.findViewById(R.id.said);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> m = data.get(position);
		holder.img.setIcon((String) m.get("icon"));
		// A missing or non-positive mark leaves the icon plain; the filter is set to null on
		// purpose, because a recycled row may still carry the darkening filter.
		Integer mark = (Integer) m.get("mark");
		// As in the kill ranking, a marked hero's icon is darkened.
		holder.img.setColorFilter(mark != null && mark > 0
				? new LightingColorFilter(0xff404040, 0xff000000) : null);
		holder.name.setText((String) m.get("name"));
		Integer type = (Integer) m.get("msg_type");
		holder.said.setTextColor(type != null && type == SYS ? Color.YELLOW : Color.WHITE);
		holder.said.setText(withEmoji((String) m.get("said")));
		return convertView;
	}

	/**
	 * Covers each EMOJI match with an ImageSpan of the drawable of that name; getIdentifier gives
	 * 0 when there is none, and such codes stay as letters. Null text shows as empty.
	 */
	private CharSequence withEmoji(String said) {
		if (said == null)
			return "";
		SpannableString s = new SpannableString(said);
		Matcher matcher = EMOJI.matcher(said);
		while (matcher.find()) {
			int id = context.getResources().getIdentifier(matcher.group(), "drawable",
					context.getPackageName());
			if (id != 0)
				s.setSpan(new ImageSpan(context, id), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}
}
