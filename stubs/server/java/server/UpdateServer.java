package server;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the update server: serves a folder (version file, apk, splash pictures) over HTTP at
 * the address of the version file's setting, with HEAD and byte ranges (Jetty's ResourceHandler),
 * and notes each request as "GET /audition.apk bytes=0-99".
 */
public class UpdateServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Milliseconds each write of a body waits, as over a slow network, so that a stop lands midway. */
	public volatile int paceMs;
	private final File dir;
	private final URI versionUrl;
	private final Server server;

	public UpdateServer(String versionUrl, File dir) throws Exception {
		this.dir = dir;
		this.versionUrl = URI.create(versionUrl);
		server = new Server(new InetSocketAddress(this.versionUrl.getHost(), this.versionUrl.getPort()));
		ResourceHandler files = new ResourceHandler() {
			@Override
			protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
				return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);// no cache: files put again are served anew
			}
		};
		files.setBaseResource(ResourceFactory.of(files).newResource(dir.toPath()));
		server.setHandler(new Handler.Wrapper(files) {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				requests.add(request.getMethod() + " " + request.getHttpURI().getPath() + " " + request.getHeaders().get("Range"));
				return super.handle(request, new Response.Wrapper(request, response) {
					@Override
					public void write(boolean last, ByteBuffer content, Callback written) {
						try {
							Thread.sleep(paceMs);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						super.write(last, content, written);
					}
				}, callback);
			}
		});
		server.start();
	}

	/** Puts the apk and the pictures (pic1.png...) in the folder, with a version file naming them and their MD5s. */
	public void publish(String apkName, int apkVersion, byte[] apk, byte[]... pics) throws Exception {
		String base = versionUrl.resolve("/").toString();
		StringBuilder xml = new StringBuilder("<update apkurl='" + base + apkName + "' resurl='" + base + "res/' svrapkver='"
				+ apkVersion + "' svrresver='0' picurl='" + base + "splash/'>");
		put(apkName, apk);
		for (int i = 0; i < pics.length; i++) {
			put("splash/pic" + (i + 1) + ".png", pics[i]);
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(pics[i])) {
				md5.append(String.format("%02x", b));
			}
			xml.append("<pic md5='" + md5 + "'/>");
		}
		put(versionUrl.getPath(), xml.append("</update>").toString().getBytes("UTF-8"));
	}

	public void put(String path, byte[] data) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	public void stop() throws Exception {
		server.stop();
	}
}
