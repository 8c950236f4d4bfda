/*
 * Shows a bottom-anchored share dialog for a ShopActivityBean. A ShopActivityShareView draws the
 * full card at zero alpha, and once it reports ready the card's bitmap is captured into source and
 * shown as a scaled preview. Share taps pass that bitmap to ShareJump with a channel code and then
 * close the dialog, while tapping the preview or the full card animates between the two. Both
 * dismiss paths notify an optional DismissListener, which the hosting activity uses to finish
 * itself. Instances come from newInstance so that the bean is set before onCreateView runs.
 */
package com.jalnelix.android.wdb.webview.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.wdb.share.ShareJump;
import com.jalnelix.android.wdb.webview.R;
import com.jalnelix.android.wdb.webview.bean.ShopActivityBean;
import com.jalnelix.android.wdb.webview.view.ShopActivityShareView;

/**
 * 填满底部的弹出框
 */
public class ShopActivityShareDialog extends DialogFragment implements View.OnClickListener {

    private ShopActivityShareView mFullScreenImg;
    private ImageView snapshotImg;
    /**
     * Set to "item" by newInstance; it is sent with every share and prefixes the saved file's
     * name.
     */
    private String shareFrom;
    private String objId;
    private String name;
    private ViewGroup mViewGroup;
    private DismissListener mListener;

    /**
     * Snapshot of the rendered card. It stays null until onReady runs, and onClick relies on that
     * null to block sharing.
     */
    public Bitmap source;

    public ShopActivityBean shopActivityBean;

    /**
     * 获取实例
     * @param shopActivityBean 配置
     * @return ShopActivityShareDialog
     */
    public static ShopActivityShareDialog newInstance(ShopActivityBean shopActivityBean) {
        ShopActivityShareDialog shareDialog = new ShopActivityShareDialog();
        // Held in a field rather than in the arguments Bundle, so a fragment recreated by the
        // system has a null bean, and onCreateView then dismisses it.
        shareDialog.shopActivityBean = shopActivityBean;
        shareDialog.shareFrom = "item";
        return shareDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style passed here decides the dialog's window look; its size and position are set
        // later in switchScreen.
        Dialog dialog = new Dialog(getActivity(), R.style.wdb_webview_ShareDialogStyle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no bean there is nothing to render, so the dialog closes itself and returns no
        // view.
        if (shopActivityBean == null) {
            dismiss();
            return null;
        }

        View contentView = inflater.inflate(R.layout.wdb_webview_shop_activity_share_dialog, container);
        mFullScreenImg = contentView.findViewById(R.id.wdb_img_fullscreen);
        mViewGroup = contentView.findViewById(R.id.container);
        // Kept transparent until rendering finishes; onReady makes it opaque, takes the
        // snapshot, then hides it.
        mFullScreenImg.setAlpha(0);
        name = shopActivityBean.shopName;
        objId = shopActivityBean.shopName;
        snapshotImg = contentView.findViewById(R.id.wdb_img_share);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 创建图片
        mFullScreenImg.bindData(shopActivityBean, new ShopActivityShareView.ShareReadyListener() {
            @Override
            public void onReady() {
                mFullScreenImg.setAlpha(1);
                // The captured bitmap sizes the preview before it is set, so the preview keeps the
                // card's proportions.
                source = mFullScreenImg.getFixedView();
                resizeImageView(source);
                snapshotImg.setImageBitmap(source);
                mFullScreenImg.setVisibility(View.GONE);
            }
        });

        // Every listener here leads to onClick, which tells the views apart by id. The container
        // has no branch there, so taps on it are absorbed instead of reaching root_view, which
        // dismisses.
        view.findViewById(R.id.wdb_img_wx_friend).setOnClickListener(this);
        view.findViewById(R.id.wdb_img_wx_groups).setOnClickListener(this);
        view.findViewById(R.id.wdb_img_save_file).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.root_view).setOnClickListener(this);
        mViewGroup.setOnClickListener(this);
        snapshotImg.setOnClickListener(this);
        mFullScreenImg.setOnClickListener(this);
    }

    private void resizeImageView(Bitmap source) {
        // Keeps the aspect ratio against the preview's layout width: a 600x900 bitmap gives ratio
        // 0.667, so a width of 300 yields height 450.
        float ratio = source.getWidth() / (float) source.getHeight();
        ViewGroup.LayoutParams params = snapshotImg.getLayoutParams();
        params.height = (int) (params.width / ratio);
        snapshotImg.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before super because super would otherwise try to attach the view to a dialog that
        // does not exist.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
        // Called once the dialog exists, so its window can be resized to fill the screen from the
        // bottom.
        switchScreen(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Share taps are ignored until the card is rendered, as there is no picture to send yet.
        if (source == null && (id == R.id.wdb_img_wx_friend || id == R.id.wdb_img_wx_groups || id == R.id.wdb_img_save_file)) {
            return;
        }
        if (id == R.id.wdb_img_wx_friend) {
            // The numeric channel codes (10, 11, 7) are passed through to ShareJump unchanged.
            ShareJump.share(getContext(), source, 10, shareFrom, null, objId);
            dismiss();
        } else if (id == R.id.wdb_img_wx_groups) {
            ShareJump.share(getContext(), source, 11, shareFrom, null, objId);
            dismiss();
        } else if (id == R.id.wdb_img_save_file) {
            // Failures while saving are only logged. The dialog still closes, and
            // dismissAllowingStateLoss lets it close even after state has been saved. With name
            // "Foo" the label becomes "item_Foo".
            try {
                ShareJump.share(getContext(), source, 7, String.format("%s_%s", shareFrom, name), "", objId);
            } catch (Exception e) {
                LogUtil.getLogger().w(e.getMessage(), e);
            }
            dismissAllowingStateLoss();
        } else if (id == R.id.cancel || id == R.id.root_view) {
            dismiss();
        } else if (id == R.id.wdb_img_share) {
            scaleIO(true);
        } else if (id == R.id.wdb_img_fullscreen) {
            scaleIO(false);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the fragment is dismissed, and only when setListener was called.
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * With zoomOut true the full card scales from 0 to 1 and the preview group hides. With zoomOut
     * false it scales from 1 to 0 and the group reappears. Both axes animate together over 300 ms
     * with deceleration.
     */
    public void scaleIO(boolean zoomOut) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mFullScreenImg, "scaleX",
                zoomOut ? 0 : 1, zoomOut ? 1 : 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mFullScreenImg, "scaleY",
                zoomOut ? 0 : 1, zoomOut ? 1 : 0);
        set.setDuration(300L);
        set.setInterpolator(new DecelerateInterpolator());
        set.play(scaleX).with(scaleY);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The group is toggled at the start, so it is already hidden while the card grows,
                // or already back while the card shrinks.
                mViewGroup.setVisibility(zoomOut ? View.GONE : View.VISIBLE);
                if (zoomOut) {
                    mFullScreenImg.setVisibility(View.VISIBLE);
                    mFullScreenImg.setAlpha(1);
                }
                // Both views ignore taps while the animation runs, so a second tap cannot start a
                // new animation over this one.
                mFullScreenImg.setClickable(false);
                snapshotImg.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When shrinking, the card is hidden only at the end, so the scale-down stays
                // visible.
                if (!zoomOut) {
                    mFullScreenImg.setVisibility(View.GONE);
                }
                mFullScreenImg.setClickable(true);
                snapshotImg.setClickable(true);
            }
        });
        set.start();
    }

    public void show(FragmentManager fragmentManager, String tag) {
        try {
            super.show(fragmentManager, tag);
        } catch (IllegalStateException e) {
            // showing after state was saved is ignored
        }
    }

    private void switchScreen(boolean fullscreen) {
        // With no dialog, as when setShowsDialog(false) was applied, there is no window to size.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        // A true argument fills the screen in both directions; false keeps full width and wraps
        // the height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(DismissListener listener) {
        mListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
