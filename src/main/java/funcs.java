/*
 * Keeps small named values in record stores, posts requests to the gateway over HTTP, and builds
 * the alerts and screens that report results. Counters such as sent and traffic are stored as
 * decimal strings, read by number and raised by add. Every successful post adds its byte count to
 * traffic before returning. A screen replaces FW.F and FW.CD, so indexes from earlier fields refer
 * to the replaced form.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

public class funcs
{

// Each named value is the first record of a record store of that name.
public static String readinfo(String name) throws Exception
{
	RecordStore rs = RecordStore.openRecordStore(name, true);
	// Record IDs start at 1. An empty store gives null and so the empty string, and the true flag
	// creates the store if it is missing.
	byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
	rs.closeRecordStore();
	return b == null ? "" : new String(b, "UTF-8");
}

public static void writeinfo(String name, String value) throws Exception
{
	RecordStore rs = RecordStore.openRecordStore(name, true);
	byte[] b = value.getBytes("UTF-8");
	// Record 1 is overwritten once it exists, so each store keeps one value; otherwise the first
	// addRecord of a fresh store gets ID 1, which readinfo reads.
	if (rs.getNumRecords() > 0)
	{
		rs.setRecord(1, b, 0, b.length);
	}
	else
	{
		rs.addRecord(b, 0, b.length);
	}
	rs.closeRecordStore();
}

static long number(String name, String empty) throws Exception
{
	String s = readinfo(name);
	// An unset value falls back to the given default, so number("cenamb", "8") is 8 until a value
	// is written; a non-numeric stored value makes parseLong throw.
	return Long.parseLong("".compareTo(s) == 0 ? empty : s);
}

static void add(String name, long n) throws Exception
{
	// A missing counter starts from 0, so the first add("sent", 1) stores "1".
	writeinfo(name, String.valueOf(number(name, "0") + n));
}

// Posts body to the gateway's path and returns its answer; both bodies count as traffic.
static String post(String path, String body) throws Exception
{
	HttpConnection c = (HttpConnection) Connector.open(FW.fw.getAppProperty("Gateway-URL") + path);
	ByteArrayOutputStream a = new ByteArrayOutputStream();
	byte[] b = body.getBytes("UTF-8");
	int n;
	try
	{
		c.setRequestMethod(HttpConnection.POST);
		OutputStream o = c.openOutputStream();
		o.write(b);
		o.close();
		InputStream i = c.openInputStream();
		// Collects the raw answer bytes until end of stream and decodes them once at the end.
		while ((n = i.read()) != -1)
		{
			a.write(n);
		}
		i.close();
	}
	finally
	{
		// The connection closes even when writing or reading throws; the exception then propagates
		// and add below is skipped, so failed exchanges are not counted.
		c.close();
	}
	// Counts body bytes only, the UTF-8 request plus the response, without HTTP headers.
	add("traffic", b.length + a.size());
	return new String(a.toByteArray(), "UTF-8");
}

// Shows text for two seconds, as M does, and then the main form again.
static void alert(String text)
{
	FW.A = new Alert("", text, null, AlertType.INFO);
	FW.A.setTimeout(2000);
	// setCurrent with a next displayable shows FW.F again when the alert times out.
	Display.getDisplay(FW.fw).setCurrent(FW.A, FW.F);
}

static void screen(String text)
{
	FW.F = new Form("");
	FW.F.append(text);
	FW.F.setCommandListener(FW.fw);
	Display.getDisplay(FW.fw).setCurrent(FW.F);
	FW.CD = FW.F;
}

// The gateway answers OK when it takes the message, else its reason.
public static int sendmessage(String number, String mail, String text, String sess) throws Exception
{
	String r;
	try
	{
		// The body is four lines: number, mail, session, then the text, which may itself contain
		// newlines because it comes last.
		r = post("/send", number + "\n" + mail + "\n" + sess + "\n" + text);
	}
	catch(Exception e)
	{
		// A failed connection and a refusal both return -1 and leave the counter alone.
		alert("Нет связи со шлюзом: " + e);
		return -1;
	}
	if ("OK".compareTo(r) != 0)
	{
		alert("Не отправлено: " + r);
		return -1;
	}
	add("sent", 1);
	alert("Отправлено");
	return 0;
}

public static void info() throws Exception
{
	long sent = number("sent", "0");
	long traffic = number("traffic", "0");
	// the cost of the traffic in 1/10000 р.
	long cost = traffic * number("cenamb", "8") * 10000 / 1048576;
	// Adding 10000 before substring(1) pads the fraction to four digits, so cost 80123 shows
	// 8.0123 and cost 5 shows 0.0005; the SMS cost is sent times cenasms, default 1.
	screen("Отправлено сообщений: " + sent + "\nТраффик: " + traffic + " байт\nСтоимость траффика: " + cost / 10000 + "." + String.valueOf(10000 + cost % 10000).substring(1) + " р.\nСтоимость в смс: " + sent * number("cenasms", "1") + " р.");
}

public static void operators()
{
	try
	{
		screen("Операторы:\n" + post("/operators", ""));
	}
	catch(Exception e)
	{
		screen("Нет связи со шлюзом: " + e);
	}
}

public static void checkupdate(String version)
{
	try
	{
		String r = post("/version", "");
		// Any answer that differs from the running version is reported as new, without comparing
		// versions.
		alert(version.compareTo(r) == 0 ? "Установлена последняя версия " + version : "Есть новая версия " + r);
	}
	catch(Exception e)
	{
		alert("Нет связи со шлюзом: " + e);
	}
}

public static void about(String version)
{
	screen(FW.fw.getAppProperty("MIDlet-Name") + "\nВерсия " + version + "\nSMS через интернет-шлюз");
}
}
