package com.galronor.android.photostudio.dlna;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.AsyncWorker;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;

/**
 * Tracks DLNA servers and renderers found over UPnP, and cast routes found through the media
 * router. It runs a worker thread that sends one image at a time to a chosen renderer. The UPnP
 * binding, the HTTP server and cast discovery run only while the active network is connected
 * Wi-Fi.
 */
public class DlnaDevices
{
	// time stamp parser
	private static final SimpleDateFormat timestampParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

	// active android context
	private Context ctx;

	// connectivity manager
	private ConnectivityManager mCM;

	// upnp service
	public ControlPoint mControlPoint;
	private UpnpConnection mUpnpConnection = new UpnpConnection();
	private AndroidUpnpService mUpnpService;

	// simple http server
	private SimpleHttpServer mHttpServer;

	// callback registry
	private IDlnaServerListChangeCallback mServerListChangeCallback;
	/**
	 * Held weakly so a registered handler does not keep its owner alive. Once the reference is
	 * cleared, notifications are dropped.
	 */
	private WeakReference<Handler> mRendererListChangeHandlerRef;

	// image render thread
    private RenderThread mRenderThread;
    /**
     * Holds at most one pending request, guarded by mRenderLock. A newer request replaces one the
     * render thread has not yet taken.
     */
    private RenderRequest mRenderRequest;
    private Object mRenderLock = new Object();

    // server & renderer lists
	public DeviceList servers = new DeviceList();
	public DeviceList renderers = new DeviceList();

	// state control
	private Object mRunningLock = new Object();
	/**
	 * Guarded by mRunningLock, so start() and stop() do nothing when already in the requested
	 * state.
	 */
	private boolean mRunning = false;

	/**
	 * The connectivity receiver is registered here, so from construction on, network changes drive
	 * start() and stop().
	 */
	public DlnaDevices(final Context ctx)
	{
		super();

		// store active context
		this.ctx = ctx;

		// get connectivity manager
		mCM = (ConnectivityManager)this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		// get all the media router stuff
		mMediaRouter = MediaRouter.getInstance(this.ctx);
		MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
		String id = CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID");
		builder.addControlCategory(id);
		mMediaRouteSelector = builder.build();
		mMediaRouterCallback = new ChromecastConnection();

		// connectivity manager broadcast receiver
		mConnectivityReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onConnectivityChange();
			}
		};

		// register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(mConnectivityReceiver, filter);
    }

	/**
	 * Sets call-back handler for server devices changes.
	 */
	public void setServerListChangeCallback(final IDlnaServerListChangeCallback listener)
	{
		mServerListChangeCallback = listener;
	}

	/**
	 * Sets call-back handler for renderer devices changes.
	 */
	public void setRendererListChangeHandler(final Handler handler)
	{
		mRendererListChangeHandlerRef = new WeakReference<Handler>(handler);
	}

	/**
	 * Checks if the UPNP service has been connected.
	 */
	public boolean isReady()
	{
		return (mUpnpService != null);
	}

	/**
	 * Starts rendering given image on specified renderer device.
	 */
	public void renderImage(final Disk browseFolder, final FileData imageFile, final DeviceNode renderer, final Handler resultHandler)
	{
		// issue request to play file on defined renderer
		synchronized(mRenderLock)
		{
			// Overwrites any request not yet picked up, so quick repeated calls render only the
			// latest image. A null imageFile on a DLNA renderer stops playback instead.
			mRenderRequest = new RenderRequest(browseFolder, imageFile, renderer, new WeakReference<Handler>(resultHandler));
			mRenderLock.notify();
		}
	}

	/**
	 * Sends new discovery request.
	 */
	public void refreshRenderers()
	{
		// Null until the UPnP binding completes, and null again after it disconnects.
		if(mControlPoint == null) return;
		mControlPoint.search();
	}

	/**
	 * Returns valid UPnP endpoint for given ImageFile (to be accessed from, say, server device).
	 *
	 * @param imgFile a file to be shared.
	 * @return URI for given ImageFile.
	 */
	public String getUri(final File imgFile)
	{
		// Only valid after start(), which creates mHttpServer.
		return mHttpServer.getUri(imgFile);
	}

	/**
	 * Adds callback to be invoked on media router events.
	 */
	public void addCastCallback(final MediaRouter.Callback callback)
	{
		mMediaRouter.addCallback(mMediaRouteSelector, callback);
	}

	/**
	 * Removes callback to be invoked on media router events.
	 */
	public void removeCastCallback(final MediaRouter.Callback callback)
	{
		mMediaRouter.removeCallback(callback);
	}

	/**
	 * Selects specified cast device (or none, if {@code node == null}) as default device.
	 */
	public void selectCastDevice(final CastDeviceNode node)
	{
		// A null node selects the router's default route.
		mMediaRouter.selectRoute(node != null ? node.route : mMediaRouter.getDefaultRoute());
	}

	/**
	 * Notifies listener of renderer device change.
	 */
	private void notifyRenderersChanged()
	{
		if(mRendererListChangeHandlerRef == null) return;
		Handler handler = mRendererListChangeHandlerRef.get();
		if(handler == null) return;
		// Message code 264 is sent for every renderer list change, so handlers must match on it.
		Message msg = Message.obtain(handler, 264);
		handler.sendMessage(msg);
	}

	/**
	 * Connectivity manager broadcast receiver.
	 */
	private BroadcastReceiver mConnectivityReceiver;

	/**
	 * Starts / stops UPNP service on connectivity change.
	 */
	public void onConnectivityChange()
	{
		// Any network other than connected Wi-Fi, including mobile data, stops every service.
		NetworkInfo info = mCM.getActiveNetworkInfo();
		if(info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI)
		{
			stop();
		}
		else
		{
			start();
		}
	}

	/**
	 * Starts UPnP service.
	 */
	private void start()
	{
		synchronized(mRunningLock)
		{
			if(mRunning) return;

			// init upnp & couple it to activity
			Intent upnp = new Intent(ctx, UpnpService.class);
			// Bound through Globals.ctx, and stop() unbinds through the same context, because
			// unbinding must use the context that bound.
			Globals.ctx.bindService(upnp, mUpnpConnection, Context.BIND_AUTO_CREATE);

			// start render thread
			mRenderThread = new RenderThread();
			mRenderThread.start();

			// init & start http server
			mHttpServer = new SimpleHttpServer();
			mHttpServer.start();

			// start device discovery
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
			for(MediaRouter.RouteInfo route : mMediaRouter.getRoutes())
			{
				if(route.matchesSelector(mMediaRouteSelector) && renderers.addCast(route)) notifyRenderersChanged();
			}

			// we're running!
			mRunning = true;
		}
	}

	/**
	 * Stops UPnP service.
	 */
	private void stop()
	{
		synchronized(mRunningLock)
		{
			// already stopped?
			if(!mRunning) return;

			// unbind upnp service & stop device discovery
			Globals.ctx.unbindService(mUpnpConnection);
			mControlPoint = null;
			mUpnpService = null;

			mMediaRouter.removeCallback(mMediaRouterCallback);

			// interrupt render thread
			mRenderThread.interrupt();

			// interrupt http server
			mHttpServer.interrupt();

			// we've stopped
			mRunning = false;
		}

		// clear all devices
		synchronized(servers) { servers.nodes.clear(); }
		if(mServerListChangeCallback != null) mServerListChangeCallback.onDisconnect();
		synchronized(renderers) { renderers.nodes.clear(); }
		notifyRenderersChanged();
	}

	/**
	 * Parses DIDL timestamp into UTC time.
	 */
	public static long getTimestamp(final String timestamp)
	{
		// Returns 0 when the text does not match yyyy-MM-dd'T'HH:mm:ss. Only the leading match is
		// read, so a trailing offset or fraction is ignored. The fields are taken in the device's
		// default time zone.
		try
		{
			synchronized(timestampParser)
			{
				Date date = timestampParser.parse(timestamp);
				return date.getTime();
			}
		}
		catch (ParseException e)
		{
			return 0L;
		}
	}

	/**
	 * Returns ISO timestamp from UTC value.
	 */
	public static String getDate(final long utc)
	{
		// Formats in the same default zone with no zone suffix, so getTimestamp(getDate(t))
		// returns t cut to whole seconds. For example, 1500 ms becomes 1000 ms.
		Date date = new Date(utc);
		synchronized(timestampParser)
		{
			return timestampParser.format(date);
		}
	}

	/**
	 * Worker thread processing render requests.
	 *
	 * It waits until a request is stored and signalled, processes it and
	 * then waits for the next one. Exits when interrupted.
	 *
	 */
	private class RenderThread extends Thread
	{
		private RenderRequest mRequest;

		@Override
		public void run()
		{
			boolean interrupted = false;
			while(!interrupted)
			{
				// lock thread in order to get a request
				synchronized(mRenderLock)
				{
					// This loop guards against spurious wakeups and against a notify whose request
					// was already taken.
					while(mRenderRequest == null && !interrupted)
					{
						try
						{
							mRenderLock.wait();
						}
						catch (InterruptedException e)
						{
							// let's leave loop
							interrupted = true;
						}
					}

					// should we finish?
					if(interrupted) break;

					// got a request -> store & process it!
					mRequest = mRenderRequest;
					// Cleared under the lock so a request is processed once. A new request may
					// arrive while this one renders.
					mRenderRequest = null;
				}

				// Cast results use code 1282 and carry the URL or the exception. DLNA results use
				// 1281 and carry only the exception.
				if(mRequest.renderer.type == CastDeviceNode.TYPE)
				{
					try
					{
						String url = mRequest.disk.castRender(mRequest.file);
						AsyncWorker.publishProgress(mRequest.handlerRef, 1282, url, false);
					}
					catch(ZException ex)
					{
						AsyncWorker.publishProgress(mRequest.handlerRef, 1282, ex, true);
					}
				}
				else
				{
					// setup play request
					DlnaDeviceNode renderer = (DlnaDeviceNode)mRequest.renderer;

					// hack - if file is set to null, we stop playback
					if(mRequest.file == null)
					{
						Runnable r = new SynchronousStop(renderer.service, mControlPoint);
						r.run();
						// No result is published for a stop request.
						continue;
					}

					// play specified image on renderer
					try
					{
						mRequest.disk.dlnaRender(mRequest.file, renderer);
		    			AsyncWorker.publishProgress(mRequest.handlerRef, 1281, null, false);
					}
					catch(ZException ex)
					{
						AsyncWorker.publishProgress(mRequest.handlerRef, 1281, ex, true);
					}
				}
			}
		}
	}

	/**
	 * Render request record.
	 *
	 */
	private class RenderRequest
	{
		/**
		 * Disk & file refer to the image that should be rendered on renderer.
		 */
		public Disk disk;
		public FileData file;
		public DeviceNode renderer;
		public WeakReference<Handler> handlerRef;

		RenderRequest(final Disk disk, final FileData file, final DeviceNode renderer, final WeakReference<Handler> handlerRef)
		{
			super();
			this.disk = disk;
			this.file = file;
			this.renderer = renderer;
			this.handlerRef = handlerRef;
		}
	}

	/**
	 * Simple device list with either DLNA devices or cast devices.
	 *
	 */
	public class DeviceList
	{
		/**
		 * All access below is synchronized on the owning list.
		 */
		protected LinkedList<DeviceNode> nodes = new LinkedList<DeviceNode>();

		/**
		 * Duplicates are not filtered and this always returns true. Callers use the result to
		 * decide whether to notify.
		 */
		public synchronized boolean addDlna(final Device<?, ?, ?> device, final Service<?,?> service, final Container rootContent)
		{
			nodes.add(new DlnaDeviceNode(device, service, rootContent));
			return true;
		}

		public synchronized boolean addCast(final MediaRouter.RouteInfo info)
		{
			nodes.add(new CastDeviceNode(info));
			return true;
		}

		/**
		 * Removes only the first DLNA node whose device equals the given one. Cast nodes are
		 * skipped.
		 */
		public synchronized boolean removeDlna(final Device<?, ?, ?> device)
		{
			Iterator<DeviceNode> it = nodes.iterator();
			while(it.hasNext())
			{
				DeviceNode node = it.next();
				if(node.type != DlnaDeviceNode.TYPE) continue;

				DlnaDeviceNode item = (DlnaDeviceNode)node;
				if(!item.device.equals(device)) continue;

				it.remove();
				return true;
			}

			return false;
		}

		public synchronized boolean removeCast(final MediaRouter.RouteInfo info)
		{
			Iterator<DeviceNode> it = nodes.iterator();
			while(it.hasNext())
			{
				DeviceNode node = it.next();
				if(node.type != CastDeviceNode.TYPE) continue;

				CastDeviceNode item = (CastDeviceNode)node;
				// Matched by route id, so a new RouteInfo for the same route still matches.
				if(!item.route.getId().equals(info.getId())) continue;

				it.remove();
				return true;
			}

			return false;
		}

		/**
		 * Needs the UPnP service to be connected. Returns null when the UDN is unknown to the
		 * registry or has no node here.
		 */
		public synchronized DlnaDeviceNode getDlna(final String uid)
		{
			Registry registry = mUpnpService.getRegistry();
			Device<?, ?, ?> device = registry.getDevice(new UDN(uid), true);
			if(device == null) return null;

			for(DeviceNode node : nodes)
			{
				if(node.type != DlnaDeviceNode.TYPE) continue;
				DlnaDeviceNode item = (DlnaDeviceNode)node;
				if(item.device.equals(device)) return item;
			}

			return null;
		}

		public synchronized List<DeviceNode> list()
		{
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<DeviceNode>(nodes);
		}

		public synchronized boolean isEmpty()
		{
			return nodes.isEmpty();
		}
	}

	/**
	 * General device node.
	 *
	 */
	public class DeviceNode
	{
		public int type;
		public String name;
	}

	/**
	 * DLNA device node.
	 *
	 */
	public class DlnaDeviceNode extends DeviceNode
	{
		public static final int TYPE = 1;

		public Device<?, ?, ?> device;
		public Service<?,?> service;
		public String uid;

		public long rootTimestamp;
		public int rootChildren;

		public String iconUrl;

		DlnaDeviceNode(Device<?, ?, ?> device, Service<?, ?> service, Container content)
		{
			super();
			type = TYPE;
			this.device = device;
			this.service = service;
			uid = device.getIdentity().getUdn().getIdentifierString();

			// try to extract displayable name
			DeviceDetails info = device.getDetails();
			if(info != null) name = info.getFriendlyName();
			if(name == null) name = device.getDisplayString();

			// try to find meaningful icon (biggest size)
			if(device.hasIcons())
			{
				// Keeps the widest icon that has an absolute URL, and on equal widths the first
				// one wins. Relative icon URLs on non-remote devices are skipped.
				int maxSize = 0;
				for(Icon icon : device.getIcons())
				{
					int iconSize = icon.getWidth();
					if(iconSize <= maxSize) continue;

					URI absoluteIconUrl;
					URI iconUrl = icon.getUri();
					if (iconUrl.isAbsolute())
					{
						absoluteIconUrl = iconUrl;
					}
					else if(device instanceof RemoteDevice)
					{
						// A relative icon path is resolved against the remote device's address.
						absoluteIconUrl = ((RemoteDevice) device).normalizeURI(iconUrl);
					}
					else continue;

					maxSize = iconSize;
					iconUrl = absoluteIconUrl;
					this.iconUrl = iconUrl.toString();
				}
			}

			// fill root content metadata
			if(content != null)
			{
				Integer children = content.getChildCount();
				// rootChildren and rootTimestamp stay 0 when the container lacks them.
				if(children != null) rootChildren = children.intValue();

				String timestamp = content.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
				if(timestamp != null) rootTimestamp = getTimestamp(timestamp);
			}
		}
	}

	/**
	 * Chromecast device node.
	 *
	 */
	public class CastDeviceNode extends DeviceNode
	{
		public static final int TYPE = 2;
		public MediaRouter.RouteInfo route;

		CastDeviceNode(final MediaRouter.RouteInfo route)
		{
			super();
			type = TYPE;
			name = route.getName();
			this.route = route;
		}
	}


	// UPNP Connection
	private class UpnpConnection implements ServiceConnection
	{
		// upnp services
		private final UDAServiceType SERVICE_AVTRANSPORT = new UDAServiceType("AVTransport");
		private final UDAServiceType SERVICE_CONTENTDIR = new UDAServiceType("ContentDirectory");

		private RegistryListener mListener = new RegistryListener();

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			mUpnpService = (AndroidUpnpService)service;

			// get control point and register
			mControlPoint = mUpnpService.getControlPoint();
			Registry reg = mUpnpService.getRegistry();
			// The registry is emptied before listening, so every device is reported afresh by the
			// search below.
			reg.removeAllLocalDevices();
			reg.removeAllRemoteDevices();
			reg.addListener(mListener);

			// post discovery request
			mUpnpService.getControlPoint().search();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			// report disconnection
			mControlPoint = null;
			mUpnpService = null;
		}

		// SSDP discovery listener
		private class RegistryListener extends DefaultRegistryListener
		{
			@Override
			public void remoteDeviceAdded(final Registry registry, final RemoteDevice device)
			{
				deviceAdded(device);
			}

			@Override
			public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device)
			{
				deviceRemoved(device);
			}

			@Override
			public void localDeviceRemoved(final Registry registry, final LocalDevice device)
			{
				deviceRemoved(device);
			}

			private void deviceAdded(final Device<?, ?, ?> device)
			{
				// One device may offer both services, and is then added to both lists.
				Service<?, ?> contentService = device.findService(SERVICE_CONTENTDIR);
				Service<?, ?> avService = device.findService(SERVICE_AVTRANSPORT);

				// content service - checks for server devices
				if(contentService != null)
				{
					// fetch metadata for root device
					SynchronousBrowse browse = new SynchronousBrowse(contentService, "0", BrowseFlag.METADATA, "*", 0L, 1L, null, mControlPoint);
					browse.run();

					// no exceptions?
					if(browse.xcpt == null)
					{
						try
						{
							// add item
							Container rootContent = browse.content.getFirstContainer();
							// A server whose root browse failed is never listed. Exceptions while
							// adding are dropped.
							if(servers.addDlna(device, contentService, rootContent) && mServerListChangeCallback != null)
								mServerListChangeCallback.onServerAdded(device);
						}
						catch(Exception ex)
						{ }
					}
				}

				// av service - renderers
				if(avService != null && renderers.addDlna(device, avService, null))
					notifyRenderersChanged();
			}

			private void deviceRemoved(final Device<?, ?, ?> device)
			{
				// Both lists are checked, because deviceAdded can put one device in each.
				if(servers.removeDlna(device) && mServerListChangeCallback != null)
					mServerListChangeCallback.onServerRemoved(device);
				if(renderers.removeDlna(device)) notifyRenderersChanged();
			}
		}
	}


	// chromecast support
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private final MediaRouter.Callback mMediaRouterCallback;

	private class ChromecastConnection extends MediaRouter.Callback
	{
		@Override
		public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route)
		{
		}

		@Override
		public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo route)
		{
		}

		@Override
		public void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo route)
		{
			super.onRouteAdded(router, route);
			// The route is added without duplicate checks, and listeners are always notified.
			if(renderers.addCast(route)) notifyRenderersChanged();
		}

		@Override
		public void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo route)
		{
			super.onRouteRemoved(router, route);
			if(renderers.removeCast(route)) notifyRenderersChanged();
		}
	}
}
