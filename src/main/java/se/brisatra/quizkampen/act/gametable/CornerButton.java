/*
 * Corner button that loads its picture from a URL and sends each click to a CornerButtonListner,
 * choosing the callback by the stored action string.
 */
package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.View;

import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

public class CornerButton extends SmartImageView implements View.OnClickListener {

	private String currentCornerURL;
	private String action;
	private CornerButtonListner listner;

	public CornerButton(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		// Actions "tv" and "tvc" go to onTvClick. Any other action, including null, goes to
		// onURLClick.
		if (action != null && (action.equals("tv") || action.equals("tvc"))) {
			listner.onTvClick();
		} else {
			listner.onURLClick();
		}
	}

	/**
	 * Clicks are handled only after this call, since it registers the button as its own click
	 * listener.
	 */
	public void setCornerButtonListner(CornerButtonListner listner) {
		this.listner = listner;
		setOnClickListener(this);
	}

	public void setCornerURL(String cornerURL, String url, String action) {
		this.action = action;
		// action is updated on every call, but the image reloads only when url is not the same
		// String object as the last one loaded.
		if (currentCornerURL == null || currentCornerURL != url) {
			currentCornerURL = url;
			setImageUrl(url, new SmartImageTask.OnCompleteListener() {

				@Override
				public void onComplete() {
				}
			});
		}

	}
}
