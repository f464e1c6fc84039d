/*
 * Stand-in for the game's download server, which cannot be had here: a small HTTP server on
 * localhost that serves the files of one folder (GET and HEAD, "/<name>"), with Content-Length and
 * byte ranges ("Range: bytes=N-" or "bytes=N-M" answers 206 with Content-Range; a start past the
 * end answers 416), so the resource download can resume. Not part of the app.
 *
 *     java stubs/DownloadServer.java <folder> [port]
 *
 * The port defaults to 18080, the one src/main/res/raw/properties.dat names; 0 takes a free one.
 * It prints "Serving <folder> on port <port>" once listening, then one line per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadServer
{
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public static void main(String[] args) throws Exception
	{
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", e -> serve(folder, e));
		server.start();
		System.out.println("Serving " + folder + " on port " + server.getAddress().getPort());
	}

	private static void serve(File folder, HttpExchange e)
	{
		try (e)
		{
			String range = e.getRequestHeaders().getFirst("Range");
			System.out.println(e.getRequestMethod() + " " + e.getRequestURI() + (range == null ? "" : " " + range));
			File f = new File(folder, e.getRequestURI().getPath());
			if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !f.isFile())
			{
				e.sendResponseHeaders(404, -1);
				return;
			}
			long length = f.length(), start = 0, end = length - 1;
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			int code = 200;
			if (m != null && m.matches())
			{
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
				{
					end = Math.min(end, Long.parseLong(m.group(2)));
				}
				if (start >= length || start > end)
				{
					e.getResponseHeaders().set("Content-Range", "bytes */" + length);
					e.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				e.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			long count = end - start + 1;
			e.getResponseHeaders().set("Accept-Ranges", "bytes");
			e.getResponseHeaders().set("Content-Type", "application/octet-stream");
			boolean head = e.getRequestMethod().equals("HEAD");
			if (head)
			{
				e.getResponseHeaders().set("Content-Length", Long.toString(count));
			}
			// A body length of 0 would mean chunked, so an empty file is sent with none (-1).
			e.sendResponseHeaders(code, head || count == 0 ? -1 : count);
			if (!head && count > 0)
			{
				try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = e.getResponseBody())
				{
					in.seek(start);
					byte[] buffer = new byte[65536];
					for (int n; count > 0 && (n = in.read(buffer, 0, (int)Math.min(buffer.length, count))) > 0; count -= n)
					{
						out.write(buffer, 0, n);
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("Failed: " + ex);
		}
	}
}
