// Stand-in for the maker's media library: the user picks images with the system content picker
// (GET_CONTENT), launched through the hosting activity's result registry; picked content is copied
// into the cache and handed back by path. An empty pick is a cancel.
package com.jalnelix.android.lib.media;

import android.content.Context;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalnelix.android.lib.media.base.AssetInterface;
import com.jalnelix.android.lib.media.base.WDMediaAssetType;
import com.jalnelix.android.lib.media.callback.AssetsCallback;
import com.jalnelix.android.lib.media.image.data.EditPhotoAsset;
import com.jalnelix.android.lib.media.state.CreativeStateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CreativeFacade {

    private static final CreativeFacade INSTANCE = new CreativeFacade();
    private static final AtomicInteger SEQ = new AtomicInteger();

    private BusinessConfig config = new BusinessConfig();

    public static CreativeFacade getInstance() {
        return INSTANCE;
    }

    public BusinessConfig createBusinessConfig() {
        return new BusinessConfig();
    }

    public void startCreateFlow(BusinessConfig config) {
        this.config = config;
        CreativeStateManager.getInstance().setCreativeState(CreativeStateManager.CreativeState.CREATING);
    }

    public void finishCreateFlow() {
        CreativeStateManager.getInstance().setCreativeState(CreativeStateManager.CreativeState.IDLE);
    }

    public void addAssets(Context context, WDMediaAssetType type, AssetsCallback callback) {
        addAssets(context, type, null, callback);
    }

    public void addAssets(Context context, WDMediaAssetType type, Map extras, final AssetsCallback callback) {
        if (!(context instanceof ComponentActivity)) {
            callback.onFailed(-1, "no activity to pick from");
            return;
        }
        final ComponentActivity activity = (ComponentActivity) context;
        final int max = Math.max(1, config.maxImageCount);
        final List<ActivityResultLauncher<String>> launcher = new ArrayList<>();
        launcher.add(activity.getActivityResultRegistry().register("creative_pick_" + SEQ.incrementAndGet(),
                new ActivityResultContracts.GetMultipleContents(), new ActivityResultCallback<List<Uri>>() {
                    @Override
                    public void onActivityResult(List<Uri> uris) {
                        launcher.get(0).unregister();
                        List<AssetInterface> assets = new ArrayList<>();
                        for (Uri uri : uris) {
                            String path = toPath(activity, uri);
                            if (path != null && assets.size() < max) {
                                assets.add(new EditPhotoAsset(path));
                            }
                        }
                        if (assets.isEmpty()) {
                            callback.onCancel();
                        } else {
                            callback.onResult(assets);
                        }
                    }
                }));
        launcher.get(0).launch("image/*");
    }

    private static String toPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(context.getCacheDir(), "creative");
        File out = new File(dir, "pick_" + System.currentTimeMillis() + "_" + SEQ.incrementAndGet());
        dir.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return out.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static class BusinessConfig {
        int maxImageCount = 1;

        public BusinessConfig setSelectMode(int selectMode) {
            return this;
        }

        public BusinessConfig setMediaAssetType(WDMediaAssetType type) {
            return this;
        }

        public BusinessConfig setMaxTotalCount(int count) {
            return this;
        }

        public BusinessConfig setMaxImageCount(int count) {
            maxImageCount = count;
            return this;
        }

        public BusinessConfig setScope(String scope) {
            return this;
        }
    }
}
