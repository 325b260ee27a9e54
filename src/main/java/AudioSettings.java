/*
 * Global audio settings kept in static fields: named bit and code constants, plus seven-entry
 * arrays with one slot per device (slot 0 is named "Default"). These arrays hold the hardware and
 * user capability masks and the chosen settings. Each settings word packs its choices into bit
 * groups: a low byte of format bits, bits 9-12 (256 to 2048) and bits 13-16 (4096 to 32768).
 * validateSettings walks all seven slots and replaces any group whose bits are empty or not in the
 * matching caps mask with a preferred supported bit. When the selected device's slot had to be
 * repaired, it shows an error and opens the settings dialog. Until real capabilities are stored,
 * the caps masks hold 0xffff, so validation accepts any set bit and fills empty groups with the
 * first preference of each group.
 */
import java.awt.Color;

import javax.swing.JOptionPane;

/* utility class to keep global settings */

public class AudioSettings
{

	/* bitmask codeDefinitions
	xxxx xxxx xxxx xxxx xxxx xxxx xxxx xxxx
	                                      \_ 1, 2, 4, 8, 16, 32, 64, 128
	                                 \_ 256, 512, 1024, 2048
	                             \_ 4096, 8192, 16384, 32768
	*/

	public final static int bitOne = 1;
	public final static int bitTwo = 2;

	public final static int bitrate128000 = 128000;

	public final static int msPerSecond = 1000;

	/**
	 * Mode bits 1 to 16 occupy bits 1-5 and are tested together through maskLow5 (0x1f =
	 * 1+2+4+8+16).
	 */
	public final static int modeOne = 1; // position 1
	public final static int modeTwo = 2;
	public final static int modeFour = 4;
	public final static int modeEight = 8;
	public final static int modeSixteen = 16; // position 5
	public static final int maskLow5 = 0x1f; // mask for codeBits one-to-five

	/**
	 * The four values from 256 to 2048 make up the bits-9-to-12 group that maskMid (0x0f00)
	 * selects and that validateSettings repairs in the hardware settings.
	 */
	public final static int bit256 = 256; // position 9
	public final static int bit512 = 512;
	public final static int bit1024 = 1024; 
	public final static int bit2048 = 2048; // position 12

	public final static int maskMid = 0x0f00;

	/**
	 * Format bits fill the low byte; validateSettings picks one of them when a slot's low byte
	 * matches none of its caps.
	 */
	public final static int formatOne = 1;
	public final static int formatTwo = 2;
	public final static int formatFour = 4;
	public final static int formatEight = 8;
	public final static int formatSixteen = 16;
	public final static int formatThirtyTwo = 32;
	public final static int formatSixtyFour = 64;
	public final static int formatOneTwentyEight = 128;
	public final static int maskByte = 0xff; // mask for codeBits one-to-eight

	/**
	 * These four flags are the group maskHigh selects; validateSettings only ever chooses among
	 * 4096, 8192 and 16384.
	 */
	public final static int flag4096 = 4096; // position 13
	public final static int flag8192 = 8192; // position 14
	public final static int flag16384 = 16384; // position 15
	public final static int flag32768 = 32768; // position 16
	public final static int maskHigh = 0xf000; // mask for codeBits 13-16

	public final static int codeOne = 1;
	public final static int codeTwo = 2;
	public final static int codeThree = 3;
	public final static int codeFour = 4;
	public final static int codeFive = 5;
	public final static int codeSix = 6;
	public final static int codeSeven = 7;
	public final static int codeEight = 8;
	public final static int codeNine = 9;
	public final static int codeTen = 10;
	public final static int codeEleven = 11;
	public final static int codeTwelve = 12;
	public final static int codeThirteen = 13;
	public final static int codeFourteen = 14;
	public final static int codeFifteen = 15;
	public final static int codeSixteen = 16;
	public final static int codeSeventeen = 17;
	public final static int codeEighteen = 18;
	public final static int codeNineteen = 19;
	public final static int codeTwenty = 20;
	public final static int codeTwentyOne = 21;
	public final static int codeTwentyTwo = 22;

	public final static int codeTwentyFour = 24;
	public final static int codeTwentyFive = 25;
	public final static int codeTwentySix = 26;
	public final static int codeTwentySeven = 27;
	
	public final static int magicValue = 12246191;

	//alternative codeDefinitions
	public final static int altCode2 = 0x0002;
	public final static int altCode3 = 0x0003;
	public final static int altCode4 = 0x0004;
	public final static int altCode5 = 0x0005;
	public final static int altCode6 = 0x0006;
	public final static int altCode7 = 0x0007;
	public final static int altCode8 = 0x0008;
	public final static int altCode9 = 0x0009;
	public final static int altCode16 = 0x0010;
	public final static int altCode18 = 0x0012;
	public final static int altCode19 = 0x0013;
	public final static int altCode20 = 0x0014;
	public final static int altCode21 = 0x0015;
	public final static int altCode22 = 0x0016;
	public final static int altCode23 = 0x0017;
	public final static int altCode24 = 0x0018;
	public final static int altCode25 = 0x0019;
	public final static int altCode26 = 0x001a;
	public final static int altCode27 = 0x001b;
	public final static int altCode28 = 0x001c;
	public final static int altCode29 = 0x001d;
	public final static int altCode30 = 0x001e;
	
	public final static int altCode32 = 0x0020;
	public final static int altCode33 = 0x0021;
	public final static int altCode34 = 0x0022;
	public final static int altCode35 = 0x0023;
	public final static int altCode36 = 0x0024;
	public final static int altCode37 = 0x0025;
	public final static int altCode38 = 0x0026;
	public final static int altCode39 = 0x0027;
	public final static int altCode42 = 0x002a;
	public final static int altCode43 = 0x002b;
	public final static int altCode44 = 0x002c;


	public final static int extA = 0x10000003;	
	public final static int extB = 0x10000004;	
	public final static int extC = 0x10000005;	

	public final static int bankOne = 0x18000001;
	public final static int bankTwo = 0x18000002;
	public final static int bankThree = 0x18000003;
	public final static int bankFour = 0x18000004;
	public final static int bankFive = 0x18000005;
	public final static int bankSix = 0x18000006;
	public final static int bankSeven = 0x18000007;
	public final static int bankEight = 0x18000008;
	public final static int bankNine = 0x18000009;
	public final static int bankTen = 0x1800000a;
	public final static int bankEleven = 0x1800000b;
	public final static int bankTwelve = 0x1800000c;
	public final static int bankThirteen = 0x1800000d;
	public final static int bankFourteen = 0x1800000e;
	public final static int bankFifteen = 0x1800000f;
	public final static int bankSixteen = 0x18000010;

	public final static int extendedMask = 0x1c000005;

	public final static int maskWide = 0x14000007;

	public final static int devOne = 0x0a000001;
	public final static int devTwo = 0x0a000002;
	public final static int devThree = 0x0a000003;
	public final static int devFour = 0x0a000004;
	public final static int devFive = 0x0a000005;
	public final static int devSix = 0x0a000006;
	public final static int devSeven = 0x0a000007;
	public final static int devEight = 0x0a000008;
	public final static int devNine = 0x0a000009;
	public final static int devTen = 0x0a00000a;
	public final static int devEleven = 0x0a00000b;
	public final static int devTwelve = 0x0a00000c;
	public final static int devThirteen = 0x0a00000d;
	public final static int devFourteen = 0x0a00000e;
	public final static int devFifteen = 0x0a00000f;
	public final static int devSixteen = 0x0a000010;
	
	public final static int statusA = 0x20000030;
	public final static int statusB = 0x20000031;
	public final static int statusC = 0x20000032;
	public final static int statusD = 0x20000033;
	public final static int statusE = 0x20000034;
	public final static int statusF = 0x20000035;

	public final static int levelA = 0x40000001;
	public final static int levelB = 0x40000002;
	public final static int levelC = 0x40000003;
	public final static int levelD = 0x40000004;
	public final static int levelE = 0x40000005;
	public final static int levelF = 0x40000006;

	public final static int delayMs2000 = 2000;

	/**
	 * These bounds match the 40 and 300 pixel clamp that WaveformPanel applies as literals to its
	 * row height.
	 */
	public final static int maxHeight = 300; // max display-height of waveform in pixels
	public final static int heightMin40 = 40; // min display-height of waveform in pixels

	public final static int widthDefault640 = 640;

	public final static int bufferBytes = 8388608; // 8M
	public final static int gutter20 = 20;
	
	public final static int channelOne = 1;
	public final static int channelTwo = 2;
	public final static int channelSeven = 7;

	public final static int sampleCount735 = 735;

	public static short deviceFlags;

	/**
	 * Each mask array has seven entries, index-aligned with the device name arrays; 0xffff marks
	 * every bit of the low 16 as supported until real capabilities are stored.
	 */
	public static int[] hwCapsMask = {0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff}; // masks containing the hardware capabilities
	public static int[] userCapsMask = {0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff};
	/**
	 * The settings arrays start zero-filled, so the first validateSettings call finds every group
	 * empty and fills in defaults. With all-0xffff caps, a hardware slot becomes 2 + 512 + 4096 =
	 * 4610 and a user slot becomes 4.
	 */
	public static int[] hwSettings = new int[7];
	public static int[] userSettings = new int[7];
	public static int[] recordCapsMask = {0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff};
	public static int[] highMasks = {0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff};

	public static int sampleRate = 48000;
	public static int recordResolution = 512;
	/**
	 * Index into the seven-slot arrays; only repairs to this slot make validateSettings report
	 * failure.
	 */
	public static int selectedDevice = 0;
	public static int selectedRecordDevice = 0;

	/**
	 * Seven names, one per slot of the settings arrays, so index 0 is the default device.
	 */
	public static String[] playbackDeviceNames = {"Default", "1","2","3","4","5","6"};
	public static String[] recordDeviceNames = {"Default", "1","2","3","4","5","6"};

	public static Color accentColor = new Color(102, 102, 187);

	/**
	 * Repairs every slot's settings against its caps mask. It returns false only when the selected
	 * slot needed repair, no CacheSettingsDialog instance exists, and the default device's
	 * hardware caps lack either the bits-9-to-12 group or all of the low five bits. In every other
	 * case it returns true, even after showing an error and the settings dialog.
	 */
	public static boolean validateSettings()
	{
		// check every sucker against the caps-mask and check if there is a value for it
		boolean failed = false;
		// Captured before the loop, because the loop rewrites a zero slot and the choice of
		// message further down needs the original emptiness.
		boolean noUserSettings=(userSettings[selectedDevice] == 0);
		boolean noHwSettings = (hwSettings[selectedDevice] == 0);

		// All seven slots are repaired, but only the selected one sets failed.
		for(int i=0; i<7; i++)
		{
			// The test is against the intersection, so a setting passes if any one of its low-byte
			// bits is supported. Setting 0x0201 with caps 0x0024 gives 0x01 & 0x24 = 0, so it is
			// repaired, to 0x0204 below.
			if((userSettings[i]&userCapsMask[i]&maskByte) == 0) // low byte unset or unsupported
			{
				if(i == selectedDevice)
					failed = true;
				// Clears the low byte and keeps bits 9-16 (the other groups), so the addition
				// below acts like setting a single bit.
				userSettings[i]&=0xff00;
				// User slots prefer format 4, then 32, 16, 8 and 2, and fall back to 1 if the caps
				// contain none of these.
				if((userCapsMask[i]&formatFour) != 0)
				{
					userSettings[i]+=formatFour;
				}
				else if((userCapsMask[i]&formatThirtyTwo) != 0)
				{
					userSettings[i]+=formatThirtyTwo;
				}
				else if((userCapsMask[i]&formatSixteen) != 0)
				{
					userSettings[i]+=formatSixteen;
				}
				else if((userCapsMask[i]&formatEight) != 0)
				{
					userSettings[i]+=formatEight;
				}
				else if((userCapsMask[i]&formatTwo) != 0)
				{
					userSettings[i]+=formatTwo;
				}
				else
				{
					userSettings[i]+=formatOne;
				}
			}

			// Hardware slots are checked group by group with the same intersection test, each
			// group with its own preference order.
			if((hwSettings[i]&hwCapsMask[i]&maskByte) == 0) // low byte unset or unsupported
			{
				if(i == selectedDevice)
					failed = true;
				hwSettings[i]&=0xff00;
				// Hardware format order is 2, 4, 8, 16, then 1; formats 32 and above are not
				// offered here.
				if((hwCapsMask[i]&formatTwo) != 0)
				{
					hwSettings[i]+=formatTwo;
				}
				else if((hwCapsMask[i]&formatFour) != 0)
				{
					hwSettings[i]+=formatFour;
				}
				else if((hwCapsMask[i]&formatEight) != 0)
				{
					hwSettings[i]+=formatEight;
				}
				else if((hwCapsMask[i]&formatSixteen) != 0)
				{
					hwSettings[i]+=formatSixteen;
				}
				else
				{
					hwSettings[i]+=formatOne;
				}
			}

			if((hwSettings[i]&hwCapsMask[i]&maskMid) == 0) // bits 9-12 unset or unsupported
			{
				if(i == selectedDevice)
					failed = true;
				// Clears only bits 9-12, leaving the low byte and the bits-13-to-16 group in
				// place.
				hwSettings[i]&=0xf0ff;
				// Preference is 512, 1024, 2048, with 256 as the fallback.
				if((hwCapsMask[i]&bit512) != 0)
				{
					hwSettings[i]+=bit512;
				}
				else if((hwCapsMask[i]&bit1024) != 0)
				{
					hwSettings[i]+=bit1024;
				}
				else if((hwCapsMask[i]&bit2048) != 0)
				{
					hwSettings[i]+=bit2048;
				}
				else
				{
					hwSettings[i]+=bit256;
				}
			}

			if((hwSettings[i]&hwCapsMask[i]&maskHigh) == 0) // bits 13-16 unset or unsupported
			{
				if(i == selectedDevice)
					failed = true;
				// Keeps the low byte and bits 9-12 while the 13-16 group is replaced.
				hwSettings[i]&=0x0fff;
				// Preference is 4096, then 8192; the else branch sets 16384 without a caps test.
				if((hwCapsMask[i]&flag4096) != 0)
				{
					hwSettings[i]+=flag4096;
				}
				else if((hwCapsMask[i]&flag8192) != 0)
				{
					hwSettings[i]+=flag8192;
				}
				else
				{
					hwSettings[i]+=flag16384;
				}
			}
		}

		// Nothing is shown when the selected slot passed, or while CacheSettingsDialog.instance is
		// set.
		if(failed && CacheSettingsDialog.instance == null)
		{
			// This tests slot 0, the default device, not the selected slot. If its hardware caps
			// have no bit in the 9-to-12 group or none of the low five bits, the user is told no
			// device information was found and false is returned.
			if(((hwCapsMask[0]&maskMid) == 0) ||  ((hwCapsMask[0]&maskLow5) == 0)) // no caps for device 1
			{
				JOptionPane.showConfirmDialog(MainFrame.instance, "Couldn't retrieve any information from default audio device!\nPlease check hardware and drivers.", "AudioCutter Cinema Mark I", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE); 
				return false;
			}
			else
			{
				// display error-message and force settings-dialog:
				if(noUserSettings)
				{
					// An originally empty user slot gets the "no settings" message; any other
					// repair gets the mismatch message.
					JOptionPane.showConfirmDialog(MainFrame.instance, "No Audio-settings defined!\nPlease set your preferred values.", "AudioCutter Cinema Mark I", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE); 
				}
				else
				{
					JOptionPane.showConfirmDialog(MainFrame.instance, "Audio-settings of selected device differ from hardware-capabilities!\nPlease set correct values.", "AudioCutter Cinema Mark I", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE); 
				}
				// The main frame is made visible before the settings dialog opens. True is
				// returned after it, so a caller carries on as if validation passed.
				MainFrame.instance.setVisible(true);
				CacheSettingsDialog.showConfigDialog();
				return true;
			}
		}
		return true;
	}
};
