/*
 * Inflates an image, a title and a subtitle into itself as a vertical stack. It turns subtitle
 * taps into events that callers receive through getSubtitleClicksObservable. The setters only
 * change the visibility, text or image of the inflated views, so a caller sets it up for each
 * empty or error state and treats the taps as retry requests.
 */
package uk.co.beldanor.lib.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.Observable;
import rx.subjects.PublishSubject;
import uk.co.beldanor.lib.R;

/**
 * An empty or error state over a list: an image, a title and a clickable subtitle that asks to
 * try again.
 */
public class OverlayErrorLayout extends LinearLayout {

    /**
     * A PublishSubject passes on only taps made after a subscriber attaches; taps made before that
     * are lost.
     */
    private final PublishSubject<Void> mSubtitleClicks = PublishSubject.create();
    private final ImageView mImage;
    private final TextView mTitle;
    private final TextView mSubtitle;

    public OverlayErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's children directly under this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_overlay_error, this, true);
        mImage = findViewById(R.id.overlay_image);
        mTitle = findViewById(R.id.overlay_title);
        mSubtitle = findViewById(R.id.overlay_subtitle);
        mSubtitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emits null because the event carries no data; only its arrival matters.
                mSubtitleClicks.onNext(null);
            }
        });
    }

    public Observable<Void> getSubtitleClicksObservable() {
        // asObservable hides the subject, so callers can subscribe but cannot push events of their
        // own.
        return mSubtitleClicks.asObservable();
    }

    public void setTitleVisible(boolean visible) {
        mTitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubtitleVisible(boolean visible) {
        mSubtitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitleMessage(@StringRes int message) {
        mTitle.setText(message);
    }

    public void setErrorImage(@DrawableRes int image) {
        mImage.setImageResource(image);
    }
}
