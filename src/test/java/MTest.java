/*
 * Drives the packaged MIDlet end to end against a local HTTP server on port 8225 that records each
 * request body and sums the bytes exchanged. Tests run in name order and share one emulator, so
 * the settings saved in c_settings feed d_send and e_info, and the message sent in d_send is what
 * e_info counts. Helpers poll with until, and choose pauses around each command so the MIDlet's
 * worker thread can react.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Runs the jar in the headless emulator and chooses commands as the host does; the MIDlet's
// statics are read through its own class loader.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MTest
{
	static HttpServer gateway;
	/**
	 * answer is the reply to /send; sent holds the last request body, and traffic sums both bodies
	 * the way post counts them.
	 */
	static String answer = "OK", sent;
	static int traffic;

	@BeforeClass
	public static void start() throws Exception
	{
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 8225), 0);
		gateway.createContext("/", x ->
		{
			String path = x.getRequestURI().getPath();
			byte[] in = x.getRequestBody().readAllBytes();
			// /send gets answer, /version gets 2.3, and any other path, such as /operators, gets
			// the operator list.
			byte[] out = (path.equals("/send") ? answer : path.equals("/version") ? "2.3" : "МТС\nTele2").getBytes("UTF-8");
			sent = new String(in, "UTF-8");
			traffic += in.length + out.length;
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		gateway.start();
		// e_info expects exactly one sent message, so the record stores must start empty on each
		// run.
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "target/sms.jar"});
		until(MTest::started);
	}

	static Object s(String c, String f) throws Exception
	{
		// Loading through the MIDlet's own class loader reads the running MIDlet's statics, not a
		// second copy of the class under the test's loader.
		return Class.forName(c, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getField(f).get(null);
	}

	static boolean started() throws Exception
	{
		// Ready once FW.fw is the current MIDlet and the exit command exists with its label.
		return s("FW", "fw") == MIDletBridge.getCurrentMIDlet() && "Выход".equals(((Command) s("M", "cmd_exit")).getLabel());
	}

	static void until(Callable<Boolean> c) throws Exception
	{
		// Polls up to 250 times at 20 ms, about five seconds, and treats exceptions such as unset
		// fields as not yet.
		for (int i = 0; i < 250; i++, Thread.sleep(20))
		{
			try
			{
				if (c.call())
				{
					return;
				}
			}
			catch(Exception e)
			{
			}
		}
		fail();
	}

	static void choose(String command) throws Exception
	{
		// commandAction only stores the command, so the pauses give the worker time to pick it up
		// and redraw.
		Thread.sleep(200);
		((CommandListener) s("FW", "fw")).commandAction((Command) s("M", command), (Displayable) s("FW", "CD"));
		Thread.sleep(200);
	}

	static Displayable current()
	{
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	// the alert's text, once the main form is back
	static String shown() throws Exception
	{
		// Waits for the alert, then for its two-second timeout to bring FW.F back.
		until(() -> current() instanceof Alert);
		String text = ((Alert) current()).getString();
		until(() -> current() == s("FW", "F"));
		return text;
	}

	static TextField field(int i) throws Exception
	{
		return (TextField) ((Form) s("FW", "F")).get(i);
	}

	static String screen(String command) throws Exception
	{
		choose(command);
		// Form.append(String) stores the text of a screen as a StringItem at index 0.
		String text = ((StringItem) ((Form) current()).get(0)).getText();
		choose("cmd_close");
		// The recipient field at index 2 confirms that the main form is back.
		assertEquals("Номер адресата:", field(2).getLabel());
		return text;
	}

	@Test
	public void a_start() throws Exception
	{
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		String labels = "";
		// getCommands is reached through reflection with setAccessible, and labels come in the
		// order they were added.
		for (Object c : (java.util.Vector) commands.invoke(s("FW", "CD")))
		{
			labels += ((Command) c).getLabel() + ",";
		}
		assertEquals("Отправить,Инфо,Операторы,Настройки,Обновление,О программе,Выход,", labels);
		assertEquals("Сообщение:", field(3).getLabel());
	}

	@Test
	public void b_emptyMessage() throws Exception
	{
		choose("cmd_snd");
		assertEquals("Пустое поле сообщения!", shown());
	}

	static String settings() throws Exception
	{
		choose("cmd_options");
		// Fields 1 to 3 hold the mail, the traffic price and the SMS price, with defaults empty, 8
		// and 1.
		return field(1).getString() + " " + field(2).getString() + " " + field(3).getString();
	}

	@Test
	public void c_settings() throws Exception
	{
		assertEquals(" 8 1", settings());
		field(1).setString("me@mail.ru");
		field(2).setString("100");
		field(3).setString("3");
		choose("cmd_ok");
		settings();
		// A change closed without OK is not saved, so 3 remains.
		field(3).setString("5");
		choose("cmd_close");
		assertEquals("me@mail.ru 100 3", settings());
		choose("cmd_close");
	}

	@Test
	public void d_send() throws Exception
	{
		field(2).setString("+79001234567");
		field(3).setString("Привет");
		choose("cmd_snd");
		assertEquals("Отправлено", shown());
		// The body follows sendmessage's order, with the mail saved in c_settings.
		assertEquals("+79001234567\nme@mail.ru\n" + s("M", "sess") + "\nПривет", sent);
		assertEquals("", field(3).getString());
	}

	@Test
	public void e_info() throws Exception
	{
		// With price 100, info computes traffic*100*10000/1048576, which equals this; the SMS cost
		// is one message times 3.
		long cost = traffic * 1000000L / 1048576;
		assertEquals("Отправлено сообщений: 1\nТраффик: " + traffic + " байт\nСтоимость траффика: " + String.format("%d.%04d", cost / 10000, cost % 10000) + " р.\nСтоимость в смс: 3 р.", screen("cmd_info"));
	}

	@Test
	public void f_operatorsAndAbout() throws Exception
	{
		assertEquals("Операторы:\nМТС\nTele2", screen("cmd_opers"));
		// The jar reports 2.2, so g_update expects 2.3 to be reported as newer.
		assertTrue(screen("cmd_about").contains("Версия 2.2"));
	}

	@Test
	public void g_update() throws Exception
	{
		choose("cmd_update");
		assertEquals("Есть новая версия 2.3", shown());
	}

	@Test
	public void h_sendRefusedOrUnreachable() throws Exception
	{
		answer = "неверный номер";
		field(3).setString("Hi");
		choose("cmd_snd");
		assertEquals("Не отправлено: неверный номер", shown());
		// With the server stopped, the next send cannot connect, and the text stays in the field
		// because only a successful send clears it.
		gateway.stop(0);
		choose("cmd_snd");
		assertTrue(shown().startsWith("Нет связи со шлюзом"));
		assertEquals("Hi", field(3).getString());
	}

	@Test
	public void z_exitAndRestart() throws Exception
	{
		Object sess = s("M", "sess");
		choose("cmd_exit");
		// After exit the emulator shows its MIDlet list, and selecting from it restarts the
		// MIDlet; the session value must be unchanged after the restart.
		until(() -> !started() && current() instanceof List);
		((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, current());
		until(MTest::started);
		assertEquals(sess, s("M", "sess"));
	}
}
