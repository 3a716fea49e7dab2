/*
 * Stand-in helper for the Sina Weibo and Tencent Weibo stand-ins (stubs/social); part of no
 * SDK. The accounts' profile pictures are served from here: a loopback HTTP server (the
 * JDK's), started on first use on a free port, that answers every path with one blank
 * placeholder picture (PNG).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class PictureHost {
	private static HttpServer sServer;

	private PictureHost() {
	}

	/** Address of the picture at path ("weibo/avatar/uid") on the loopback host. */
	public static synchronized String url(String path) throws IOException {
		if (sServer == null) {
			BufferedImage blank = new BufferedImage(50, 50, BufferedImage.TYPE_BYTE_GRAY);
			Arrays.fill(((DataBufferByte) blank.getRaster().getDataBuffer()).getData(), (byte) 0xE0);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(blank, "png", png);
			final byte[] picture = png.toByteArray();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, picture.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(picture);
				}
			});
			server.start();
			sServer = server;
		}
		InetSocketAddress address = sServer.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/" + path;
	}
}
