package kmi.smarts.smartsviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the unit's file service that SMARTSViewerContainer reads (a web server of the unit
 * that is not in the tree). Serves the files of one folder on 127.0.0.1:
 * "GET /filelist" answers one line per file, "name|size|modified" ("obe|name|size|modified" for
 * .obe files), and "GET /&lt;host&gt;/&lt;host&gt;/&lt;name&gt;" sends the file; each answer ends
 * by closing the connection.
 * Usage: FileServiceStandIn &lt;port&gt; &lt;folder&gt;
 */
public class FileServiceStandIn extends Thread {
	private ServerSocket _server;
	private File _dir;

	public FileServiceStandIn(int port, File dir) throws IOException {
		super("FileServiceStandIn");
		_server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		_dir = dir;
		setDaemon(true);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void quit() throws IOException {
		_server.close();
	}

	public void run() {
		while(true) {
			Socket s;
			try {
				s = _server.accept();
			} catch(IOException e) {
				return;
			}
			try {
				serve(s);
			} catch(IOException e) {
				System.err.println("FileServiceStandIn: "+e);
			} finally {
				try { s.close(); } catch(IOException e) {}
			}
		}
	}

	private void serve(Socket s) throws IOException {
		String req = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		OutputStream out = s.getOutputStream();
		String[] parts = req == null ? new String[0] : req.split(" ");
		if(parts.length < 2 || !parts[0].equals("GET")) {
			out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
			return;
		}
		if(parts[1].equals("/filelist")) {
			StringBuffer sb = new StringBuffer("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n");
			File[] files = _dir.listFiles();
			for(int i=0; files != null && i<files.length; i++) {
				if(!files[i].isFile()) continue;
				String n = files[i].getName();
				if(n.toLowerCase().endsWith(".obe")) sb.append("obe|");
				sb.append(n).append('|').append(files[i].length()).append('|')
					.append(files[i].lastModified()).append("\r\n");
			}
			out.write(sb.toString().getBytes());
			return;
		}
		// "/host/host/name": the name is what follows the third slash
		String[] p = parts[1].split("/", 4);
		File f = p.length == 4 ? new File(_dir, p[3]) : null;
		if(f == null || p[3].indexOf("..") >= 0 || !f.isFile()) {
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			return;
		}
		out.write(("HTTP/1.0 200 OK\r\nContent-Length: "+f.length()+"\r\n\r\n").getBytes());
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		FileServiceStandIn fs = new FileServiceStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving "+args[1]+" on 127.0.0.1:"+fs.getPort());
		fs.run();
	}
}
