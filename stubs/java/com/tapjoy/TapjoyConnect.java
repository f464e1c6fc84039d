/*
 * Stand-in for Tapjoy's TapjoyConnect (offer wall, points and banner ads), which cannot be had here.
 * The user's points at Tapjoy are the static field points, which a test or the start sets:
 * getTapPoints fetches the balance, spendTapPoints lowers it when it is enough, and
 * getTapPointsTotal reports the balance last fetched or spent from. A banner is a plain bitmap of
 * the size set, linking to bannerClickURL (no banner while that is null); when one is to be shown,
 * the handler given to setHandler gets a message, on that handler's own thread. Calls that only
 * reach the service are kept in requests. The answers to fetching points, spending them and
 * fetching a banner reach the game's notifier (GluTapjoy's getUpdatePoints, getSpendPointsResponse
 * [Failed], getDisplayAdResponse[Failed]) later, on the main thread.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordanix.android.GluTapjoy;

import java.util.Vector;
import java.util.function.Consumer;

public class TapjoyConnect
{
	/** The user's points at Tapjoy. */
	public static int points = 0;
	/** The page that the banner links to; null when Tapjoy has no banner to give. */
	public static String bannerClickURL = null;
	/** Calls that only reach the service, in order: "connect <app id>", "offers", "action <id>", "featured". */
	public static final Vector<String> requests = new Vector<String>();
	/** The name of the points' currency. */
	public static final String CURRENCY = "Points";

	private static TapjoyConnect sm_instance = null;
	private static Handler sm_handler = null;

	private final Context m_context;
	private int m_pointsTotal = 0;
	private int m_bannerWidth = 0;
	private int m_bannerHeight = 0;
	private boolean m_bannerReady = false;
	private boolean m_showWhenReady = false;
	private View m_bannerView = null;

	private TapjoyConnect(Context context)
	{
		m_context = context;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secret)
	{
		sm_instance = new TapjoyConnect(context);
		requests.addElement("connect " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sm_instance;
	}

	public static void setHandler(Handler handler)
	{
		sm_handler = handler;
	}

	/** Hands an answer to the game's notifier later, on the main thread. */
	private static void answer(final Consumer<GluTapjoy> notifier)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (GluTapjoy.instance != null)
			{
				notifier.accept(GluTapjoy.instance);
			}
		});
	}

	/** The size is "<width>x<height>". */
	public void setBannerAdSize(String size)
	{
		int x = size.indexOf('x');
		m_bannerWidth = Integer.parseInt(size.substring(0, x));
		m_bannerHeight = Integer.parseInt(size.substring(x + 1));
	}

	/** Fetches a new banner; a banner asked to show meanwhile is shown as soon as it is here. */
	public synchronized void getDisplayAd()
	{
		m_bannerReady = false;
		m_bannerView = null;
		if (bannerClickURL == null || m_bannerWidth <= 0 || m_bannerHeight <= 0)
		{
			answer(t -> t.getDisplayAdResponseFailed("No banner"));
			return;
		}
		Bitmap image = Bitmap.createBitmap(m_bannerWidth, m_bannerHeight, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xff1f5fbf);
		TapjoyDisplayAd.bitmapImage = image;
		TapjoyDisplayAd.adClickURL = bannerClickURL;
		m_bannerReady = true;
		answer(t -> t.getDisplayAdResponse(getBannerAdView()));
		if (m_showWhenReady)
		{
			m_showWhenReady = false;
			showBannerAd();
		}
	}

	public synchronized boolean didReceiveDisplayAdData()
	{
		return m_bannerReady;
	}

	public synchronized void showImmediately()
	{
		m_showWhenReady = true;
	}

	/** The banner's view, sized by its layout params; a tap opens the banner's link. */
	public synchronized View getBannerAdView()
	{
		if (m_bannerView == null && m_bannerReady)
		{
			final String url = TapjoyDisplayAd.adClickURL;
			ImageView view = new ImageView(m_context);
			view.setImageBitmap(TapjoyDisplayAd.bitmapImage);
			view.setLayoutParams(new ViewGroup.LayoutParams(m_bannerWidth, m_bannerHeight));
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
			m_bannerView = view;
		}
		return m_bannerView;
	}

	public void showBannerAd()
	{
		if (sm_handler != null)
		{
			sm_handler.sendEmptyMessage(0);
		}
	}

	public void getTapPoints()
	{
		final int total;
		synchronized (TapjoyConnect.class)
		{
			total = m_pointsTotal = points;
		}
		answer(t -> t.getUpdatePoints(CURRENCY, total));
	}

	public int getTapPointsTotal()
	{
		synchronized (TapjoyConnect.class)
		{
			return m_pointsTotal;
		}
	}

	/** Lowers the balance by amount when the balance is enough; else the balance stays and the spend fails. */
	public void spendTapPoints(int amount)
	{
		final boolean spent;
		final int total;
		synchronized (TapjoyConnect.class)
		{
			spent = amount >= 0 && amount <= points;
			if (spent)
			{
				points -= amount;
			}
			total = m_pointsTotal = points;
		}
		answer(t -> {
			if (spent)
			{
				t.getSpendPointsResponse(CURRENCY, total);
			}
			else
			{
				t.getSpendPointsResponseFailed("Balance too low");
			}
		});
	}

	public void showOffers()
	{
		requests.addElement("offers");
	}

	public void actionComplete(String actionId)
	{
		requests.addElement("action " + actionId);
	}

	public void getFeaturedApp()
	{
		requests.addElement("featured");
	}
}
