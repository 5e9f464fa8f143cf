/*
 * Binds app entries to list rows: a title, an HTML-rendered description, an icon loaded
 * asynchronously by Universal Image Loader, and a tap that opens the entry's URL with an
 * ACTION_VIEW intent. The viewIds map given to the five-argument constructor must map KEY_TITLE
 * and KEY_DESCRIPTION to TextView ids and KEY_ICON to an ImageView id, because getCustomView casts
 * the holder's views under those keys. Colour and typeface setters affect rows bound after they
 * are called.
 */
package radar.gps.free.gratis.moreapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import k.gcm.lib.model.MoreAppsModel;

public class MoreAppsAdapter extends BaseCustomArrayAdapter<MoreAppsModel> {

	private DisplayImageOptions options;
	
	/**
	 * Keys expected in the viewIds map and used to fetch the cached row views from the holder.
	 */
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_DESCRIPTION = "key_desc";
	public static final String KEY_ICON = "key_icon";

	private int defaultDrawableRes;

	private int colorTitle = Color.BLACK;
	private int colorDescription = Color.BLACK;
	private Typeface typeFace;

	public MoreAppsAdapter(Context ctx) {
		super(ctx, 0);
	}

	public MoreAppsAdapter(Context ctx, int viewResourceId) {
		super(ctx, viewResourceId);

	}

	public MoreAppsAdapter(Context ctx, int row_list,
			List<MoreAppsModel> data, HashMap<String, Integer> viewIds,
			int defaultDrawableRes) {
		super(ctx, row_list, data, viewIds);
		this.defaultDrawableRes = defaultDrawableRes;
		// The loader options capture the default drawable at construction, so a later
		// setDefaultDrawableRes changes only the placeholder set directly in getCustomView.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(this.defaultDrawableRes)
		.showImageForEmptyUri(this.defaultDrawableRes)
		.showImageOnFail(this.defaultDrawableRes)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public View getCustomView(int position, View v, ViewGroup parent,
			BaseViewHolder holder, final MoreAppsModel item) {
		TextView tvTitle = (TextView) holder.views.get(KEY_TITLE);
		TextView tvDesc = (TextView) holder.views.get(KEY_DESCRIPTION);
		ImageView ivIcon = (ImageView) holder.views.get(KEY_ICON);

		// Without a typeface the TextViews keep whatever the layout gave them.
		if(typeFace != null){
			tvTitle.setTypeface(typeFace);
			tvDesc.setTypeface(typeFace);
		}
		
		tvTitle.setTextColor(colorTitle);
		tvTitle.setText(item.getAppName());

		
		tvDesc.setTextColor(colorDescription);
		tvDesc.setText(Html.fromHtml(item.getAppDescription()));
		
		String url = item.getAppImageUrl();
		ivIcon.setTag(url);
		// Resetting the icon before the asynchronous load keeps a recycled row from showing the
		// previous item's icon while the new one loads.
		ivIcon.setImageResource(defaultDrawableRes);
		ImageLoader.getInstance().displayImage(url, ivIcon, options);
		
		// The listener is replaced on every bind so that a recycled row opens the URL of the item
		// it now shows.
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAppUrl())));
			}
		});
		
		return v;
	}

	public void setDefaultDrawableRes(int defaultDrawableRes) {
		this.defaultDrawableRes = defaultDrawableRes;
	}

	public void setColorTitle(int colorTitle) {
		this.colorTitle = colorTitle;
	}

	public void setColorDescription(int colorDescription) {
		this.colorDescription = colorDescription;
	}

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

}
