/*
 * Bottom-aligned dialog fragment that loads a poster from a URL, shows it as a small snapshot, and
 * can scale a full-screen copy in and out. From the dialog, the poster can be sent through
 * ShareJump on one of two channels, or saved to storage. Every outcome goes to one static
 * ShareFinishListener set through setShareFinishListener. The click flows first report the chosen
 * channel and then success or failure. The static sCallbackListener is handed to ShareJump and
 * forwards the results of platform sharing to that same listener. The listener must be set before
 * any button is clicked, because onChannelSelected is called on it without a null check.
 */
package com.jalnelix.android.wdb.webview.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.tauth.UiError;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.share.ShareJump;
import com.jalnelix.android.wdb.share.interfaces.OnShareCallbackListener;
import com.jalnelix.android.wdb.share.util.ShareUtil;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.view.ShopPosterView;
import com.qualator.framework.annotation.Export;

import java.util.HashMap;
import java.util.Map;

@Export
public class ShopPosterShareDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Channel code reported for saving. The two share buttons report 1 and 2, and cancel reports
     * 0.
     */
    public final static int JSBRIDGE_SHARE_SAVE_IMAGE = 0x08;

    /**
     * Filled only in onLoaded from the poster view's fixed bitmap. Until loading finishes it is
     * null, and share and save pass whatever it holds at click time.
     */
    public Bitmap source;

    public String posterUrl;

    private String shareType;

    private ImageView snapshotImg;
    private ShopPosterView mFullScreenImg;
    private ViewGroup mViewGroup;
    /**
     * Static, so it is shared by every instance, outlives any single dialog, and is also what
     * sCallbackListener reports to.
     */
    private static ShareFinishListener mFinishListener;

    /**
     * Fields are set directly instead of through arguments. shareType is fixed to "item", which is
     * passed to ShareJump and logged as the share source.
     */
    public static ShopPosterShareDialog newInstance(String posterUrl) {
        ShopPosterShareDialog dialog = new ShopPosterShareDialog();
        dialog.posterUrl = posterUrl;
        dialog.shareType = "item";
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.wdb_webview_ShareDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        // With no URL the dialog dismisses itself and returns a null view, so the framework does
        // not call onViewCreated and the null views are never touched.
        if (TextUtils.isEmpty(posterUrl)) {
            dismiss();
        } else {
            view = inflater.inflate(R.layout.wdb_webview_shop_poster_share_dialog, container);
            snapshotImg = (ImageView) view.findViewById(R.id.wdb_img_share);
            mFullScreenImg = (ShopPosterView) view.findViewById(R.id.wdb_img_fullscreen);
            mViewGroup = (ViewGroup) view.findViewById(R.id.container);
            // The full-screen poster starts transparent so it stays unseen while loading. onLoaded
            // makes it opaque and then hides it with GONE.
            mFullScreenImg.setAlpha(0);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When loading finishes, the rendered bitmap becomes both the share source and the
        // snapshot image. The full-screen view stays hidden until scaleIO(true) runs.
        mFullScreenImg.loadPoster(posterUrl, new ShopPosterView.OnLoadListener() {
            @Override
            public void onLoaded() {
                mFullScreenImg.setAlpha(1);
                source = mFullScreenImg.getFixedView();
                snapshotImg.setImageBitmap(source);
                mFullScreenImg.setVisibility(View.GONE);
            }
        });
        // Every tappable view goes to onClick. Cancel and the root view both count as cancelling.
        view.findViewById(R.id.wdb_img_wx_friend).setOnClickListener(this);
        view.findViewById(R.id.wdb_img_wx_groups).setOnClickListener(this);
        view.findViewById(R.id.wdb_img_save_file).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.root_view).setOnClickListener(this);
        mViewGroup.setOnClickListener(this);
        snapshotImg.setOnClickListener(this);
        mFullScreenImg.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog, turning showsDialog off keeps super.onActivityCreated from trying to
        // put the view into a dialog window.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
        switchScreen(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each share channel records its code, registers the static callback, and shares the
        // bitmap with type 10 or 11 before dismissing. The final result comes later through
        // sCallbackListener.
        if (id == R.id.wdb_img_wx_friend) {
            mFinishListener.onChannelSelected(1);
            ShareJump.setOnShareCallbackListener(sCallbackListener);
            ShareJump.share(getContext(), source, 10, shareType, null, "");
            dismiss();

        } else if (id == R.id.wdb_img_wx_groups) {
            mFinishListener.onChannelSelected(2);
            ShareJump.setOnShareCallbackListener(sCallbackListener);
            ShareJump.share(getContext(), source, 11, shareType, null, "");
            dismiss();

        } else if (id == R.id.wdb_img_save_file) {
            // Saving reports success or failure at once, from the exception path if it fails.
            // After that the dialog dismisses even if state was already saved, and a click event
            // is logged with shareType and the QR code channel.
            mFinishListener.onChannelSelected(JSBRIDGE_SHARE_SAVE_IMAGE);
            try {
                ShareUtil.savePictureBitmap(getContext(), source, getContext().getString(R.string.wdb_webview_app_name), "wd_buyer", "wd_buyer");
                if (mFinishListener != null)
                    mFinishListener.onSuccess();
            } catch (Exception e) {
                LogUtil.getLogger().w(e.getMessage(), e);
                if (mFinishListener != null)
                    mFinishListener.onFailed(e.getMessage());
            }
            dismissAllowingStateLoss();
            Map<String, String> args = new HashMap<>();
            args.put(ShareUtil.APP_SHARE_LOG_KEY_FROM, shareType);
            args.put(ShareUtil.APP_SHARE_LOG_KEY_CHANNEL, ShareUtil.QRCODE_LOG);
            WDUT.commitClickEvent(ShareUtil.APP_SHARE_LOG_VALUE, args);

        } else if (id == R.id.cancel || id == R.id.root_view) {
            // Cancelling or tapping outside reports channel 0 and then a failure with an empty
            // message.
            mFinishListener.onChannelSelected(0);
            mFinishListener.onFailed("");
            dismiss();
        } else if (id == R.id.wdb_img_share) {
            // Tapping the snapshot enlarges the poster, and tapping the full-screen poster shrinks
            // it again.
            scaleIO(true);
        } else if (id == R.id.wdb_img_fullscreen) {
            scaleIO(false);
        }
    }

    /**
     * Scales the full-screen poster from 0 to 1 when in is true, or from 1 to 0 otherwise, over
     * 300 ms with deceleration. On start the container is hidden for in and shown for out, and
     * both images stop taking clicks so a tap cannot begin a second animation. On end they take
     * clicks again, and the poster is hidden after shrinking.
     */
    public void scaleIO(final boolean in) {
        AnimatorSet transitionSet = new AnimatorSet();
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mFullScreenImg, "scaleX", in ? 0 : 1, in ? 1 : 0);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mFullScreenImg, "scaleY", in ? 0 : 1, in ? 1 : 0);
        transitionSet.setDuration(300);
        transitionSet.setInterpolator(new DecelerateInterpolator());
        transitionSet.play(scaleXAnim).with(scaleYAnim);
        transitionSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mViewGroup.setVisibility(in ? View.GONE : View.VISIBLE);
                if (in) {
                    mFullScreenImg.setVisibility(View.VISIBLE);
                    mFullScreenImg.setAlpha(1);
                }
                mFullScreenImg.setClickable(false);
                snapshotImg.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!in) {
                    mFullScreenImg.setVisibility(View.GONE);
                }
                mFullScreenImg.setClickable(true);
                snapshotImg.setClickable(true);
            }
        });
        transitionSet.start();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from showing is dropped, so the dialog just does not appear.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {

        }
    }

    private void switchScreen(boolean full) {
        // This does nothing without a dialog. Otherwise the window is pinned to the bottom at full
        // width, with full height when full is true and content height when it is false.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    /**************************   listeners        ****************************/
    public interface ShareFinishListener {

        void onSuccess();

        void onChannelSelected(int channel);

        void onFailed(String errorMsg);
    }

    public static void setShareFinishListener(ShareFinishListener listener) {
        mFinishListener = listener;
    }

    /**
     * Every completion maps to onSuccess and every error or cancel maps to onFailed. Only the two
     * error callbacks with a UiError pass its message, and all others pass an empty string. Each
     * call checks for a null listener.
     */
    public static OnShareCallbackListener sCallbackListener = new OnShareCallbackListener() {
        @Override
        public void onIUiListenerCompleteQQ(Object o) {
            if (mFinishListener != null) {
                mFinishListener.onSuccess();
            }
        }

        @Override
        public void onIUiListenerErrorQQ(UiError uiError) {
            if (mFinishListener != null) {
                mFinishListener.onFailed(uiError.errorMessage);
            }
        }

        @Override
        public void onIUiListenerCancelQQ() {
            if (mFinishListener != null) {
                mFinishListener.onFailed("");
            }
        }

        @Override
        public void onIUiListenerCompleteQQZone(Object o) {
            if (mFinishListener != null) {
                mFinishListener.onSuccess();
            }
        }

        @Override
        public void onIUiListenerErrorQQZone(UiError uiError) {
            if (mFinishListener != null) {
                mFinishListener.onFailed(uiError.errorMessage);
            }
        }

        @Override
        public void onIUiListenerCancelQQZone() {
            if (mFinishListener != null) {
                mFinishListener.onFailed("");
            }
        }

        @Override
        public void onIUiListenerCompleteWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onSuccess();
            }
        }

        @Override
        public void onIUiListenerErrorWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onFailed("");
            }
        }

        @Override
        public void onIUiListenerCancelWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onFailed("");
            }
        }
    };
}
