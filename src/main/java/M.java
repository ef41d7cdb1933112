import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class M extends Canvas implements Runnable
{

	public static Random RNG;
	public static Image I;
	public static M T;
	public static Graphics G;

	/**
	 * KC keeps the last key pressed until another press, while KP is non-zero only while a key is
	 * held down.
	 */
	public static int KC;
	public static int KP;

	public static int[] IC;

    	/**
    	 * These hold ids from FW.F.append or FS.addfield, which are passed to FS.fieldtext to read
    	 * a field back; they are reassigned whenever mainform() or options() rebuild their form.
    	 */
    	public static int id_static;
	public static int id_number;
	public static int id_mail;
	public static int id_cenasms;
	public static int id_cenamb;

	/**
	 * Commands are matched with ==, so each handler only fires for the exact object added to the
	 * current screen.
	 */
	public static Command cmd_snd, cmd_opers, cmd_info, cmd_about, clicked, cmd_close, cmd_exit, cmd_ok, cmd_options, cmd_update;

	public static int id_login;
	public static int id_name;
	public static int id_password;
	public static int id_text;
	/**
	 * The poll loop in R() runs while this is 0.
	 */
	public static int leave;

	public static String mymail;
	/**
	 * The session id, stored under "sessid" and sent with every message.
	 */
	public static String sess;

	public static String text;

public void paint(Graphics g)
{
	g.drawImage(I, 0, 0, Graphics.TOP | Graphics.LEFT);
}

public void run()
{
	try
	{
		R();
	}
	catch(Exception e)
	{
		// An exception ends the loop: it is reported and the MIDlet destroyed, not left frozen.
		e.printStackTrace();
		FW.fw.destroyApp(true);
	}
}

public void keyPressed(int keyCode)
{
	KC = keyCode;
	KP = keyCode;
}

public void keyReleased(int keyCode)
{
	KP = 0;
}

public static void mainform() throws Exception
{
	Image logo;
	Image banner;

	// Replacing FW.F and FW.CD means later addCommand calls land on this new form, whose choices
	// FW.fw records.
	FW.F = new Form(new String());
	FW.F.setCommandListener(FW.fw);
	FW.CD = FW.F;

	logo = Image.createImage("/logo.png");
	id_static = FW.F.append(logo);
	id_static = FW.F.append("\r\n");
	id_number = FS.addfield("Номер адресата:", "", 20, TextField.PHONENUMBER);
	id_text   = FS.addfield("Сообщение:", "", 200, TextField.ANY);
	banner = Image.createImage("/banner.png");
	id_static = FW.F.append(banner);
	// Priorities set the order of the commands in the menu, with Send first.
	cmd_snd = new Command("Отправить", Command.OK, 1);
	FW.CD.addCommand(cmd_snd);
	cmd_info = new Command("Инфо", Command.SCREEN, 2);
	FW.CD.addCommand(cmd_info);
	cmd_opers = new Command("Операторы", Command.SCREEN, 3);
	FW.CD.addCommand(cmd_opers);
	cmd_options = new Command("Настройки", Command.SCREEN, 4);
	FW.CD.addCommand(cmd_options);
	cmd_update = new Command("Обновление", Command.SCREEN, 5);
	FW.CD.addCommand(cmd_update);
	cmd_about = new Command("О программе", Command.SCREEN, 7);
	FW.CD.addCommand(cmd_about);
	cmd_exit = new Command("Выход", Command.SCREEN, 8);
	FW.CD.addCommand(cmd_exit);
	// Shown once filled: MicroEmulator focuses no field added to a form already shown.
	Display.getDisplay(FW.fw).setCurrent(FW.F);
}

public static void options() throws Exception
{
String mn;
String mail;
String cenamb;
String cenasms;

mn = new String();
mail = new String();
cenamb = new String();
cenasms = new String();

FW.F = new Form(mn);
FW.F.setCommandListener(FW.fw);
FW.CD = FW.F;

id_static = FW.F.append("Настройки:");

mail = funcs.readinfo("mail");
cenasms = funcs.readinfo("cenasms");
// A price that was never saved falls back to the default shown in the field.
if ("".compareTo(cenasms) == 0)
{
	cenasms = "1";
}
cenamb = funcs.readinfo("cenamb");
if ("".compareTo(cenamb) == 0)
{
	cenamb = "8";
}

id_mail = FS.addfield("\u0415-mail, который будет писаться вначале пришедшей смс:", mail, 20, TextField.EMAILADDR);
id_cenamb = FS.addfield("Цена 1мб. траффика, р.:", cenamb, 20, TextField.NUMERIC);
id_cenasms = FS.addfield("Цена 1 смс, р.:", cenasms, 20, TextField.NUMERIC);

// Shown once filled, as mainform() is.
Display.getDisplay(FW.fw).setCurrent(FW.F);
}

public static void R() throws Exception
{
RNG = new Random();
IC = new int[25];
KC = 0;
KP = 0;
id_static = 0;
id_number = 0;
id_mail = 0;
id_text = 0;
id_name = 0;
id_cenasms = 0;
id_cenamb = 0;
id_login = 0;
id_password = 0;

// Placeholders keep a null FW.LC from matching anything: if cmd_close were still null, an empty
// poll would match it and rebuild the main form on every pass.
cmd_snd = new Command(new String(), Command.SCREEN, 1);
cmd_opers = new Command(new String(), Command.SCREEN, 1);
cmd_info = new Command(new String(), Command.SCREEN, 1);
cmd_about = new Command(new String(), Command.SCREEN, 1);
clicked = new Command(new String(), Command.SCREEN, 1);
cmd_close = new Command(new String(), Command.SCREEN, 1);
cmd_options = new Command(new String(), Command.SCREEN, 1);
cmd_ok = new Command(new String(), Command.SCREEN, 1);
cmd_update = new Command(new String(), Command.SCREEN, 1);
cmd_exit = new Command(new String(), Command.SCREEN, 1);
leave = 0;

text = new String();
mymail = new String();
sess = new String();

sess = funcs.readinfo("sessid");
if ("".compareTo(sess) == 0)
{
	RNG = new Random();
	// Masking with -1 >>> 1 clears the sign bit, so the id is in 0..9999998; for example,
	// nextInt() = -5 gives 2147483643 % 9999999 = 7483857.
	sess = String.valueOf((RNG.nextInt() & (-1 >>> 1)) % 9999999);
	funcs.writeinfo("sessid", sess);
}

mainform();

leave = 0;

// poll the last command chosen by the user
do
{
	 // FW.LC is read and cleared under FW's lock, so each command choice is handled once and none
	 // chosen between the read and the clear is lost.
	synchronized (FW.fw)
	{
		clicked = FW.LC;
		FW.LC = null;
	}
	if (clicked == cmd_snd)
	{
		// With an empty message, an alert shows for two seconds and then the main form returns;
		// the sleep also holds the loop, so other commands wait.
		if ("".compareTo(FS.fieldtext(id_text)) == 0)
		{
			FW.A = new Alert("Ошибка", "Пустое поле сообщения!", Image.createImage("/alert.png"), AlertType.INFO);
			Display.getDisplay(FW.fw).setCurrent(FW.A);
			FW.CD = FW.A;
			FW.A.setCommandListener(FW.fw);
			Thread.sleep(2000);
			Display.getDisplay(FW.fw).setCurrent(FW.F);
			FW.CD = FW.F;
		}
		else
		{
			mymail = funcs.readinfo("mail");
			// The message text is cleared only when sendmessage does not return -1, so after a
			// failed send it stays in place for another try.
			if(funcs.sendmessage(FS.fieldtext(id_number), mymail, FS.fieldtext(id_text), sess) != -1)
			{
				FS.fieldtext(id_text, "");
			}
		}
	}
	else
		if (clicked == cmd_about)
		{
			funcs.about("2.2");
			// A new Back command is made each time, so only the one on the current screen matches
			// cmd_close.
			cmd_close = new Command( "Назад", Command.BACK, 1);
			FW.CD.addCommand(cmd_close);
		}
		else
			if (clicked == cmd_close)
			{
				// This rebuilds the main form with empty fields, so the number and text typed
				// earlier are not restored.
				mainform();
			}
		else
			if (clicked == cmd_opers)
			{
				funcs.operators();
				cmd_close = new Command( "Назад", Command.BACK, 1);
				FW.CD.addCommand(cmd_close);
			}
		else
			if (clicked == cmd_info)
			{
				funcs.info();
				cmd_close = new Command( "Назад", Command.BACK, 1);
				FW.CD.addCommand(cmd_close);
			}
		else
			if (clicked == cmd_options)
			{
				options();
				cmd_close = new Command( "Назад", Command.BACK, 1);
				FW.CD.addCommand(cmd_close);
				cmd_ok = new Command( "Сохранить", Command.SCREEN, 2);
				FW.CD.addCommand(cmd_ok);
			}
		else
			if (clicked == cmd_update)
			{
				funcs.checkupdate("2.2");
			}
		else
			if (clicked == cmd_ok)
			{
				// The id_mail, id_cenamb and id_cenasms ids come from options(), and cmd_ok is
				// added only to that form.
				funcs.writeinfo("mail", FS.fieldtext(id_mail));
				funcs.writeinfo("cenamb", FS.fieldtext(id_cenamb));
				funcs.writeinfo("cenasms", FS.fieldtext(id_cenasms));
				mainform();
			}
		else
			if (clicked == cmd_exit)
			{
				// Exit is the only branch that leaves the loop, which then destroys the MIDlet.
				break;
			}
}
while (leave == 0);
FW.fw.destroyApp(true);
}
}
