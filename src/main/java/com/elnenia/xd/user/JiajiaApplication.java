package com.elnenia.xd.user;

import android.app.Application;

import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.api.ApiService;
import com.elnenia.xd.user.db.DBOperatorImpl;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.ConfigureController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zhimadj.utils.ShareConfig;
import com.zhimadj.utils.stat.StatService;

/**
 * The application: holds what the screens share (stats config and service, key-value storage,
 * the cart, the Volley service) and sets up the image loader, the database, the chosen host and
 * the configuration download at start.
 */
public class JiajiaApplication extends Application {

	private static JiajiaApplication instance;

	/** Screen size as "height*width", sent as the ppi request parameter. */
	public static String MOBILE_PPI = "";

	public ShareConfig config;
	public StatService statService;
	public IKvStorage kvStorage;
	public CartsManager cartsManager;
	public ApiService apiService;

	public static JiajiaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MOBILE_PPI = Utils.getScreenHeight(this) + "*" + Utils.getScreenWidth(this);
		config = new ShareConfig(this, "zhimaxd_user_config");
		statService = new StatService(this);
		kvStorage = (IKvStorage) KvFactory.createInterface(this);

		// The test host chosen in the settings screen stays on after a restart.
		if (kvStorage.getBoolean("BASE_URL_TEST", false)) {
			GlobalConstants.BASE_URL = "http://test.xd.shop.example/";
			GlobalConstants.BASE_URL_HTTPS = "http://test.pay.shop.example/";
		}

		// Images are kept on disk too: the splash shows startup pictures from the disk cache.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCacheSize(50 * 1024 * 1024)
				.defaultDisplayImageOptions(options).build());

		DBOperatorImpl.init(this);
		cartsManager = new CartsManager(this);
		apiService = new ApiService(this);
		new ConfigureController(this, null).init();
	}
}
