/*
 * Stand-in for a fluentd server, which cannot be installed here. It speaks only what fluent-logger
 * sends, the forward protocol's msgpack arrays [tag, time, record], and prints one line per event
 * received, as fluentd's stdout output does.
 * Run: java -cp "target/lib/*" stubs/FluentdStub.java [port]
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class FluentdStub {

	public static void main(String[] args) throws IOException {
		int port=args.length>0?Integer.parseInt(args[0]):24224;
		ServerSocket server=new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("fluentd stand-in listening on 127.0.0.1:"+port);
		while(true) {
			final Socket socket=server.accept();
			new Thread(() -> print(socket)).start();
		}
	}
	
	private static void print(Socket socket) {
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		try(Socket in=socket) {
			for(Value value : new MessagePack().createUnpacker(in.getInputStream())) {
				ArrayValue event=value.asArrayValue();
				// Reads only single [tag, time, record] events; fluentd also accepts batched
				// forms, which throw here and close the connection.
				Date time=new Date(event.get(1).asIntegerValue().getLong()*1000);
				System.out.println(format.format(time)+" "+event.get(0).asRawValue().getString()+": "+event.get(2));
			}
		} catch(IOException|RuntimeException ex) {
			System.err.println("connection closed: "+ex);
		}
	}
}
