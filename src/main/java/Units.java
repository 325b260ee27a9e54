/**
 * Converts between raw sample values and the level and time units chosen in CacheSettingsDialog,
 * both for display and for reading typed input back. Level conversions use 8388608 as full scale,
 * and time conversions use MainFrame.sampleRate. Display conversions truncate to four decimals,
 * and both to-raw methods truncate to int.
 */
public class Units
{

  /**
   * Computes the base-10 logarithm as the ratio of two natural logarithms.
   */
  public static double log10(double x)
  {
    return Math.log(x)/Math.log(10);
  }

  // 8388608 = 2^23, the full scale of a 24-bit sample
  public static int toRawLevel(double level)
  {
    // Normalized 1.0 and 100 percent both map to 8388608. Decibels count down from full scale, so
    // 6.02 gives roughly half of it. An unknown format returns -1.
    if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_SAMPLES)
      return (int)level;
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_NORMALIZED)
      return (int)(level*8388608);
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_PERCENT)
      return (int)(level*8388608/100);
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_DECIBEL)
      return (int)(8388608/Math.pow(10,level/20));
    else
      return -1;
  }

  public static String getLevelUnit()
  {
    if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_NORMALIZED)
      return " / 1";
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_PERCENT)
      return " %";
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_DECIBEL)
      return " dB";
    else
      return "";
  }

  /**
   * Values are truncated to four decimals; for example, 4194304 shows as 0.5 normalized or 50.0
   * percent.
   */
  public static String formatLevel(int samplePeak)
  {
    String level = "";
    if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_SAMPLES)
      level = String.valueOf(samplePeak);
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_NORMALIZED)
      level = String.valueOf((int)(samplePeak/838.8608)/10000.0);
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_PERCENT)
      level = String.valueOf((int)(samplePeak*1000000.0/8388608)/10000.0);
    else if (CacheSettingsDialog.valueFormat == CacheSettingsDialog.VALUE_DECIBEL)
      {
        int db100 = (int)(20*100.0*log10(8388608/(double)samplePeak));
        // A peak of 0 gives an infinite ratio, which casts to Integer.MAX_VALUE and shows as "-".
        // So does any level 200 dB or more below full scale.
        if (db100 < 20000)
          level = String.valueOf(db100/100.0);
        else
          level = "-";
      }
    return level;
  }

  public static String getTimeUnit()
  {
    if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SAMPLES)
      return " ";
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SECONDS)
      return " sec";
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_FRAMES)
      return " frames";
    else
      return "";
  }

  /**
   * For example, 22050 samples at a sample rate of 44100 give 0.5 in seconds. Results below 0.001,
   * including negatives, become 0.
   */
  public static double toDisplayTime(int samples)
  {
    double time = 0;
    if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SAMPLES)
      time = samples;
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SECONDS)
      time = (int)((double)samples/MainFrame.sampleRate*10000)/10000.0;
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_FRAMES)
      time = (int)((double)samples/MainFrame.sampleRate*CacheSettingsDialog.sampleTimeValue*10000)/10000.0;
    if (time < 0.001)
      time = 0;
    return time;
  }

  public static String formatDisplayTime(int samples)
  {
    // Sample counts are shown without a decimal part.
    if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SAMPLES)
      return String.valueOf((int)toDisplayTime(samples));
    else
      return String.valueOf(toDisplayTime(samples));
  }

  /**
   * This is the truncating inverse of toDisplayTime: 0.5 seconds at 44100 gives 22050, and an
   * unknown format gives 0.
   */
  public static int toRawTime(double time)
  {
    if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SAMPLES)
      return (int)time;
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_SECONDS)
      return (int)(time*MainFrame.sampleRate);
    else if (CacheSettingsDialog.sampleTimeFormat == CacheSettingsDialog.DISPLAY_FRAMES)
      return (int)(time/CacheSettingsDialog.sampleTimeValue*MainFrame.sampleRate);
    else
      return 0;
  }
}
