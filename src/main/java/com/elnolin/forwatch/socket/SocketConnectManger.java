/*
 * Keeps a single Netty TCP client connection and reports its state to the rest of the app through
 * Android broadcasts with actions such as CONNECT_SUCCESS, CONNECT_FAIL, DISCONNECT, SEND_SUCCESS
 * and SEND_TIMEOUT. Callers get the shared instance from getManager. connect and
 * connectToSignInServer hand the blocking connect to a small thread pool, and send writes packages
 * on the same pool. The instance is also the last handler in every channel pipeline, so its
 * channelActive and channelInactive callbacks set the connection flags and start or resume the
 * heartbeat thread. destroy tears everything down and clears the singleton.
 */
package com.elnolin.forwatch.socket;

import android.content.Context;
import android.content.Intent;

import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * socket连接管理器
 */
@ChannelHandler.Sharable
public class SocketConnectManger extends
		SimpleChannelInboundHandler<Object> {
	Context context;
	EventLoopGroup loopGroup;
	/**
	 * Set to true by destroy and never cleared in this class; read back through
	 * isDisconnectByUser.
	 */
	private volatile boolean mDisconnectByUser = false;//标记是否是主动断开
	private Thread mHeartThread = null;//心跳包线程
	/**
	 * Set in channelActive only when a server address is stored; while it is false HeartRunnable
	 * sleeps in 100 ms steps instead of sending. Cleared by destroy, and by channelInactive only
	 * when no address is stored.
	 */
	private volatile boolean isConnect = false;//是否已经连接上了
	private final static String TAG = "SocketConnectManger";
	private HeartRunnable mHeartRunnabel = null;
	/**
	 * Lets connectToSignInServer skip a second request while one is pending; cleared on connect
	 * failure, on activation with an address, on any disconnect, and by destroy.
	 */
	private volatile boolean isConnecting = false;//是否正在连接服务器

	/**
	 * Runs on its own thread: waits until isConnect is true, then sleeps for the heartbeat
	 * interval before each send, and leaves the loop once isStop is set, at the latest after the
	 * current sleep.
	 */
	public class HeartRunnable implements Runnable {
		public volatile boolean isStop = false;

		public void run() {
			while (!isStop) {
				if (!isConnect) {//如果没有连接上就等待
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.i("HeartRunnable", "未连接");
						e.printStackTrace();
					}
					continue;
				}
				try {
					Thread.sleep(WatchNetDefine.HEART_PACKAGE_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Rechecked after the sleep because the link may have dropped meanwhile; sending
				// also waits until Global reports a successful server change, which
				// channelInactive resets.
				if (channel != null && channel.isActive() && Global.isChangeServerSuccess()) {
					SendPackageManager.sendHeartPackage();
					Log.i("HeartRunnable", "发送心跳包");
				}
			}
		}
	}

	private ExecutorService executor;
	Bootstrap bootstrap;
	private Channel channel;
	public static SocketConnectManger manager;

	/**
	 * Synchronized on the class so two concurrent first calls build only one instance; after
	 * destroy clears manager, the next call builds a new one with a fresh pool and event loop
	 * group.
	 */
	public static synchronized SocketConnectManger getManager(Context context) {
		if (manager == null) {
			manager = new SocketConnectManger(context);
		}
		return manager;
	}

	private SocketConnectManger(Context ctx) {
		super();
		this.context = ctx;
		executor = Executors.newFixedThreadPool(3);
		bootstrap = new Bootstrap();
		loopGroup = new NioEventLoopGroup();
		bootstrap.group(loopGroup);
		// A connect not finished within 30000 ms fails, sync() throws, and syncConnection
		// broadcasts CONNECT_FAIL.
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				pipeline.addLast(new MessageDecoder(
						ClassResolvers.cacheDisabled(null)));
				pipeline.addLast(new MessageEncoder());
				pipeline.addLast(manager);
			}
		});
		// Disables Nagle's algorithm so small packets such as heartbeats are sent without delay.
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		
		Log.i(TAG, "构造");
	}

	/**
	 * 连接服务器
	 */
	private synchronized void syncConnection(final String serverHost,
			final int serverPort) {
		try {
			// Does nothing while the current channel is active; synchronized so queued connect
			// tasks run one at a time and each sees the channel left by the previous one.
			if (!isConnected()) {
				ChannelFuture channelFuture = bootstrap.connect(
						new InetSocketAddress(serverHost, serverPort));
				// set before the connection is up: its CONNECT_SUCCESS may send before sync() returns
				channel = channelFuture.channel();
				channelFuture.sync();
				// 流程在channelActive里面做
			}
		} catch (Exception e) {
			Intent intent = new Intent();
			intent.setAction("CONNECT_FAIL");
			setConnecting(false);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 连接信令服务器
	 */
	public void connectToSignInServer() {
		if (!isConnecting()) {
			setConnecting(true);
			connect("signin.example", 9028);
		}
	}

	/**
	 * 连接服务器
	 *
	 * @param serverHost
	 * @param serverPort
	 */
	public void connect(final String serverHost, final int serverPort) {
		Log.i(TAG, "connect serverHost =" + serverHost + "    serverPort="
				+ serverPort);
		// Returns at once; the outcome, if any, arrives later as a broadcast from syncConnection
		// or channelActive.
		executor.submit(new Runnable() {
			public void run() {
				syncConnection(serverHost, serverPort);
			}
		});
	}

	/**
	 * 发送数据包,结果以广播通知
	 *
	 * @param body
	 */
	public void send(final WatchChatNetBaseStruct.BasePackage body) {
		executor.execute(new Runnable() {
			public void run() {
				final WatchChatNetBaseStruct.BasePackage tempBody = body;
				// A null package, or one sent while no channel is active, is dropped with no
				// broadcast.
				if (channel != null && channel.isActive() && tempBody != null) {
					ChannelFuture future = channel.writeAndFlush(tempBody);
					// Waits at most 5000 ms; a timeout and a failed write both lead to
					// SEND_TIMEOUT, e.g. a write that fails after 200 ms.
					boolean isDone = future.awaitUninterruptibly(5000)
							&& future.isSuccess();
					if (!isDone) {
						Intent intent = new Intent();
						intent.setAction("SEND_TIMEOUT");
						Log.i("send", "发送失败");
						context.sendBroadcast(intent);
					} else {
						Intent intent = new Intent();
						intent.setAction("SEND_SUCCESS");
						context.sendBroadcast(intent);
					}
				}
			}
		});

	}

	/**
	 * 销毁 socket
	 */
	public void destroy() {
		Log.i("destroy", "user destroy socket");
		// Uses the same lock as syncConnection, so teardown waits for a connect that is in
		// progress.
		synchronized (this) {
			if (manager == null) {
				return;
			}
			if (manager.channel != null) {
				manager.channel.disconnect();
				manager.channel.flush();
				isConnect = false;
				// Dropping the runnable and thread references makes the next channelActive create
				// a new heartbeat thread.
				if (manager.mHeartRunnabel != null) {
					manager.mHeartRunnabel.isStop = true;
					manager.mHeartRunnabel = null;
				}
				manager.setDisconnectByUser(true);
				manager.channel.close();
				manager.mHeartThread = null;
			}
			// A shut-down event loop group and pool cannot be restarted, so this instance is
			// finished; clearing manager lets getManager build a new one.
			loopGroup.shutdownGracefully();
			executor.shutdown();
			manager = null;
			setConnecting(false);
		}
		Log.i("destroy", "user destroy socket complete");
	}

	/**
	 * 是否连接
	 */
	public boolean isConnected() {
		return channel == null ? false : channel.isActive();
	}

	/**
	 * 关闭会话,但是不销毁 socket
	 *
	 */
	public void closeSession() {
		Log.i("closeSession", "user closeSession socket");
		// Closing makes Netty call channelInactive, which broadcasts DISCONNECT, while the pool
		// and event loop stay alive for a later connect.
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// CONNECT_SUCCESS goes out before the address check, so it is broadcast even when no
		// heartbeat starts.
		Intent intent = new Intent();
		intent.setAction("CONNECT_SUCCESS");
		context.sendBroadcast(intent);
		Log.i("channelActive", "连接成功");
		if (SocketGlobal.getInstance().getSeverAddress() != null) {// 有地址的连接才会启动 线程
			setConnecting(false);
			Log.i("channelActive", "连接成功 getSeverAddress!=null");
			isConnect = true;
			// If both already exist, only the stop flag is cleared and no new thread is started;
			// otherwise a new runnable and thread are created and started.
			if (mHeartThread != null && mHeartRunnabel != null) {// 已经创建过的.
				Log.i("channelActive", "连接成功 mHeartThread!=null");
				Log.i("心跳包线程状态", mHeartThread.getState().toString());
				if (mHeartRunnabel != null) {
					mHeartRunnabel.isStop = false;
				} else {
					Log.i("channelActive", "mHeartRunnabel=null");
				}
			} else {
				mHeartThread = null;
				mHeartRunnabel = null;
				mHeartRunnabel = new HeartRunnable();
				mHeartThread = new Thread(mHeartRunnabel);
				mHeartThread.start();
			}
		}

	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Global.setChangeServerSuccess(false);
		setConnecting(false);
		Intent intent = new Intent();
		intent.setAction("DISCONNECT");
		context.sendBroadcast(intent);
		Log.i("channelInactive", "连接断开");
		// With an address stored, isConnect stays true here, so the heartbeat loop keeps sleeping
		// but skips sending while the channel is inactive.
		if (SocketGlobal.getInstance().getSeverAddress() == null) {// 没有地址的连接断开不要干任何事
			Log.i("channelInactive", "连接断开 getSeverAddress=null");
			isConnect = false;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// The broadcast carries the cause's own cause, which may be null, under the extra named
		// exception.
		Intent intent = new Intent();
		intent.setAction("CAUGHT_EXCEPTION");
		intent.putExtra("exception", cause.getCause());
		if (cause.getCause() != null) {
			cause.getCause().toString();
		}
		context.sendBroadcast(intent);
	}

	@Override
	protected void messageReceived(ChannelHandlerContext ctx,
			Object msg) throws Exception {

	}

	public boolean isDisconnectByUser() {
		return mDisconnectByUser;
	}

	public void setDisconnectByUser(boolean mDisconnectByUser) {
		this.mDisconnectByUser = mDisconnectByUser;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	public void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}

}
