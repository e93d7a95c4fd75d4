/*
 * Binds a list of Poruka entries to message_stream_content rows, caching each row's child views in
 * a ViewHolder stored as the row's tag. getView switches between a loading layout and the data
 * layout by datum, fills author, time and text, and configures a link button whose DataLink tag
 * and icon depend on vezaniDogadjajTip. Entries with type 1 get no reply button and a Picasso
 * avatar; others get a reply button and an ImageDownloader avatar. Both loaders are cancelled on
 * the reused image view first. Link and reply clicks read the button tag and forward it to the
 * OnMessageClickListener given to the constructor.
 */
package com.brabetix.android.ui.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.helpers.ImageDownloader;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;
import com.brabetix.android.helpers.view.CircleTransform;
import com.brabetix.android.ui.util.view.TextViewLato;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageStreamAdapter extends ArrayAdapter<Poruka> {

    /**
     * Dereferenced by both click listeners without a null check, so the constructor must receive a
     * non-null listener.
     */
    private OnMessageClickListener mListener;
    ImageDownloader down;
    /**
     * Author name shown when a Poruka has neither autor nor putnikNaziv.
     */
    String putnik;

    private LayoutInflater mInflater;

    public MessageStreamAdapter(Context context, int resource, List<Poruka> objects,
                                OnMessageClickListener listener, String putnik) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mListener = listener;

        down = new ImageDownloader();
        this.putnik = putnik;
    }

    @SuppressLint("NewApi")
    public void setData(ArrayList<Poruka> data) {
        // setData replaces the whole list, whereas addData appends to it; a null argument leaves
        // setData with an empty list.
        clear();
        if (data != null) {
            // ArrayAdapter.addAll exists from API 11, so older platforms add entries one at a
            // time.
            if (Build.VERSION.SDK_INT > 10) {
                addAll(data);
            } else {
                for (Poruka d : data) {
                    add(d);
                }
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    public void addData(ArrayList<Poruka> data) {
        if (data != null) {
            if (Build.VERSION.SDK_INT > 10) {
                addAll(data);
            } else {
                for (Poruka d : data) {
                    add(d);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation, view lookup and listener wiring happen once per new row; the listeners read
        // per-bind data from button tags, so recycled rows need no rewiring.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_stream_content, parent, false);

            holder = new ViewHolder();
            holder.author = (TextView) convertView.findViewById(R.id.textView1);
            holder.link = (Button) convertView.findViewById(R.id.imageButton1);
            holder.reply = (Button) convertView.findViewById(R.id.imageButton2);
            holder.avatar = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.time = (TextViewLato) convertView.findViewById(R.id.textView2);
            holder.message = (TextView) convertView.findViewById(R.id.textView3);

            convertView.setTag(holder);

            holder.link.setOnClickListener(mLinkListener);
            // Non-focusable buttons inside a list row let the row itself keep receiving item
            // clicks.
            holder.link.setFocusable(false);
            holder.reply.setOnClickListener(mReplyListener);
            holder.reply.setFocusable(false);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Poruka poruka = getItem(position);

        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.layoutData);
        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.layoutLoading);

        // A negative datum marks a placeholder entry that shows only the loading layout; zero or
        // above shows the data layout, and the rest of the binding still runs either way.
        if (poruka.datum >= 0) {
            rl.setVisibility(View.VISIBLE);
            ll.setVisibility(View.GONE);
        } else {
            rl.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
        }

        // The divider is hidden only under the last row; with 5 entries, positions 0 to 3 show it
        // and position 4 hides it.
        if (position < getCount() - 1) {
            ViewHelper.setVisibility(convertView, R.id.listDivider, View.VISIBLE);
        } else {
            ViewHelper.setVisibility(convertView, R.id.listDivider, View.GONE);
        }

        holder.id = poruka.id;
        holder.conversationId = poruka.conversationId;
        holder.position = position;
        // The fallback is written back into the Poruka, so later binds of the same entry reuse it
        // without recomputing.
        if (poruka.autor == null) {
            if (!StringUtil.isNullOrEmpty(poruka.putnikNaziv)) {
                poruka.autor = poruka.putnikNaziv;
            } else {
                poruka.autor = putnik;
            }
        }
        holder.author.setText(poruka.autor);
        // Only procitana == 1 gives normal weight; any other value shows the time in bold.
        if (poruka.procitana == 1) {
            holder.time.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.time.setTypeface(null, Typeface.BOLD);
        }
        holder.time.setText(StringHelper.formatDateTimeWithTime(poruka.datumVrijeme, getContext()));
        holder.message.setText(poruka.tekst);
        // The link is hidden with INVISIBLE, which keeps its space, when no linked id exists or
        // the type is one of the listed message-style types.
        if (StringUtil.isNullOrEmpty(poruka.vezanoDogadjajId)
                || poruka.vezaniDogadjajTip == DogadjajTypeEnum.undefined
                || poruka.vezaniDogadjajTip == DogadjajTypeEnum.poruka
                || poruka.vezaniDogadjajTip == DogadjajTypeEnum.porukaOdgovor
                || poruka.vezaniDogadjajTip == DogadjajTypeEnum.mobileConnected
                || poruka.vezaniDogadjajTip == DogadjajTypeEnum.porukaProcitana) {
            holder.link.setVisibility(View.INVISIBLE);
        } else {
            holder.link.setVisibility(View.VISIBLE);

            // noviKupac and updateKupac link by lokacijaId instead of vezanoDogadjajId, and
            // porukaKlijent passes true as the third DataLink argument where the others pass null.
            if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.noviKupac
                    || poruka.vezaniDogadjajTip == DogadjajTypeEnum.updateKupac) {
                holder.link.setTag(new DataLink(poruka.lokacijaId, poruka.vezaniDogadjajTip, null));
            } else if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.porukaKlijent) {
                holder.link.setTag(new DataLink(poruka.vezanoDogadjajId, poruka.vezaniDogadjajTip, true));
            } else {
                holder.link.setTag(new DataLink(poruka.vezanoDogadjajId, poruka.vezaniDogadjajTip, null));
            }

            // The literal string "null" is treated like a missing name, so the button falls back
            // to "Open".
            if (!StringUtil.isNullOrEmpty(poruka.lokacijaNaziv) && !poruka.lokacijaNaziv.equals("null")) {
                holder.link.setText("@" + poruka.lokacijaNaziv);
            } else {
                holder.link.setText("Open");
            }

            // The left icon follows the linked type; any linked type not listed here gets the
            // representatives icon.
            if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.dokument) {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.orders_blue, 0, 0, 0);
            } else if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.priceScan) {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.price_scans_blue, 0, 0, 0);
            } else if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.anketa) {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.forms_blue, 0, 0, 0);
            } else if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.foto) {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photos_blue, 0, 0, 0);
            } else if (poruka.vezaniDogadjajTip == DogadjajTypeEnum.porukaKlijent) {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.client_notes_blue, 0, 0, 0);
            } else {
                holder.link.setCompoundDrawablesWithIntrinsicBounds(R.drawable.representatives_blue, 0, 0, 0);
            }
        }

        // A recycled row may still wait for the previous message's avatar, which must not land here.
        Picasso.with(getContext()).cancelRequest(holder.avatar);
        down.cancel(holder.avatar);

        // Type 1 rows load a circular avatar through Picasso on a gray background; all other types
        // show a reply button, load through ImageDownloader with the no_avatar bitmap as default,
        // and use a white background.
        if (poruka.type == 1) {
            holder.reply.setVisibility(View.INVISIBLE);
            if (!StringUtil.isNullOrEmpty(poruka.avatarUrl)) {
                Picasso.with(getContext())
                        .load(Application.getAppConfig().getServerUrl() + "/" + poruka.avatarUrl)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.no_avatar)
                        .into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.no_avatar);
            }
            convertView.setBackgroundResource(R.color.gray_back);
        } else {
            holder.reply.setVisibility(View.VISIBLE);
            // The tag is replaced on each bind so mReplyListener reports the entry currently
            // shown, not one from before recycling.
            holder.reply.setTag(new ReplyData(poruka.id, poruka.conversationId));
            if (!StringUtil.isNullOrEmpty(poruka.avatarUrl)) {
                down.download(Application.getAppConfig().getServerUrl() + "/" + poruka.avatarUrl,
                        holder.avatar, getContext(), ((BitmapDrawable) getContext().getResources()
                                .getDrawable(R.drawable.no_avatar)).getBitmap(), true);
            } else {
                holder.avatar.setImageResource(R.drawable.no_avatar);
            }
            convertView.setBackgroundResource(R.color.white);
        }

        // The bottom divider appears when either button is VISIBLE; an INVISIBLE link counts as
        // absent here.
        if (holder.reply.getVisibility() == View.VISIBLE
                || holder.link.getVisibility() == View.VISIBLE) {
            ViewHelper.setVisibility(convertView, R.id.dividerBottom, View.VISIBLE);
        } else {
            ViewHelper.setVisibility(convertView, R.id.dividerBottom, View.GONE);
        }

        return convertView;
    }

    /**
     * Cached child views for one row, kept as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        String id;
        TextView author;
        TextViewLato time;
        ImageView avatar;
        TextView message;

        String conversationId;
        Button link;
        Button reply;

        int position;
    }

    /**
     * Implemented by the adapter's owner to handle the two row buttons.
     */
    public interface OnMessageClickListener {
        void onMessageLink(DataLink link);

        void onMessageReply(String messageId, String conversationId);
    }

    /**
     * Tag payload for the reply button, holding the entry's id and conversationId.
     */
    private class ReplyData {
        public String id;
        public String conversationId;

        public ReplyData(String id, String conversationId) {
            this.id = id;
            this.conversationId = conversationId;
        }
    }

    /**
     * Reads the DataLink set on the button during the latest getView call.
     */
    private View.OnClickListener mLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataLink link = (DataLink) v.getTag();
            mListener.onMessageLink(link);
        }
    };
    private View.OnClickListener mReplyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReplyData data = (ReplyData) v.getTag();
            mListener.onMessageReply(data.id, data.conversationId);
        }
    };

}
