/*
 * Appends text fields to the shared form FW.F and reads or sets a field's text by the index append
 * returned.
 */
import javax.microedition.lcdui.TextField;

public class FS
{

public static int addfield(String label, String text, int maxSize, int constraints)
{
	return FW.F.append(new TextField(label, text, maxSize, constraints));
}

public static String fieldtext(int id)
{
	return ((TextField) FW.F.get(id)).getString();
}

public static void fieldtext(int id, String text)
{
	((TextField) FW.F.get(id)).setString(text);
}
}
