package kmi.tools;

import java.io.IOException;
import java.util.Enumeration;

public class Language
{
  private static ConfigFile _cfg = null;
  private static ConfigFile _hcfg = null;
  
  static
  {
    try
    {
      init("language.cfg");
    }
    catch (IOException e) {}
  }
  
  /**
   * An initialize function for the Language translator 
   * 
   * @param filename configuration file for the translation
   * @throws IOException invalid configuration file to work with
   */
  public static void init(String filename) throws IOException
  {
    // For Normal translation
    ConfigFile in_cfg = new ConfigFile(filename);
    in_cfg.read();

    // For HTML type characters
    ConfigFile in_hcfg = new ConfigFile(filename);
    in_hcfg.read();
  
    Enumeration e = in_cfg.getTags();
    String id, out;
    int reg = 0;
    int start, end, len;
    
    // Normal Translation
    while (e.hasMoreElements())
    {
      id = (String) e.nextElement();
      out = in_cfg.getValue(id, "");
      reg = 0;
      while((start = out.indexOf("\\u")) >= 0)
      {
        end = start + 6; // start + "\\u0000".length()
        len = out.length();
        end = (end >= len) ? len : end;
        char ch = (char) Misc.htoi(out.substring(start + 2, end));
        if (start + 6 <= len)
          out = out.substring(0, start) + ch + out.substring(start + 6);
        else
          out = out.substring(0, start) + ch;

        reg++;
      }
      if (reg != 0)
        in_cfg.setValue(id, out);
    }

    _cfg = in_cfg;

    // HTML translation
    e = in_hcfg.getTags();
    reg = 0;

    while (e.hasMoreElements())
    {
      id = (String) e.nextElement();
      out = in_hcfg.getValue(id, "");
      reg = 0;
      while ((start = out.indexOf("\\u")) >= 0)
      {
        end = start + 6; // start + "\\u0000".length()
        len = out.length();
        end = (end >= len) ? len : end;
        int code = Misc.htoi(out.substring(start + 2, end));
        if (start + 6 <= len)
          out = out.substring(0, start) + "&#" + code + ";"
            + out.substring(start + 6);
        else
          out = out.substring(0, start) + "&#" + code + ";";

        reg++;
      }
      if (reg != 0)
        in_hcfg.setValue(id, out);
    }

    _hcfg = in_hcfg;
  }
  
  /**
   * Translates the given string value using configuration file for translation
   * 
   * @param id key to find in the translation values
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id)
  {
    if (_cfg == null)
      return id;
    return _cfg.getValue(id, id);
  }

  /**
   * Translates the given string value using configuration file for translation HTML type
   * 
   * @param id key to find in the translation values
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translateHTML(String id)
  {
    if (_hcfg == null)
      return id;
    return _hcfg.getValue(id, id);
  }

  /**
   * Translates the formatted string value using configuration file for translation with 
   * arguments of the string format. The string format need to have %1,%2,%3 .... for the 
   * arguments in formatted function.
   * 
   * @param id key to find in the translation values
   * @param arg1 argument to place in the formatted string.
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id, String arg1)
  {
    StringBuffer sb;
    String translated = translate(id);
    sb = new StringBuffer(translated.length() + 16);
    sb.append(translated);
    StrUtil.stringBufferReplace(sb, 0, "%1", arg1);
    return sb.toString();
  }

  /**
   * Translates the formatted string value using configuration file for translation with
   * arguments of the string format. The string format need to have %1,%2,%3 .... for the
   * arguments in formatted function.
   *
   * @param id key to find in the translation values
   * @param arg1 argument to place in the formatted string.
   * @param arg2 argument to place in the formatted string.
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id, String arg1, String arg2)
  {
    StringBuffer sb;
    String translated = translate(id);
    sb = new StringBuffer(translated.length() + 32);
    sb.append(translated);
    StrUtil.stringBufferReplace(sb, 0, "%1", arg1);
    StrUtil.stringBufferReplace(sb, 0, "%2", arg2);
    return sb.toString();
  }

  /**
   * Translates the formatted string value using configuration file for translation with
   * arguments of the string format. The string format need to have %1,%2,%3 .... for the
   * arguments in formatted function.
   *
   * @param id key to find in the translation values
   * @param arg1 argument to place in the formatted string.
   * @param arg2 argument to place in the formatted string.
   * @param arg3 argument to place in the formatted string.
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id, String arg1, String arg2, String arg3)
  {
    StringBuffer sb;
    String translated = translate(id);
    sb = new StringBuffer(translated.length() + 48);
    sb.append(translated);
    StrUtil.stringBufferReplace(sb, 0, "%1", arg1);
    StrUtil.stringBufferReplace(sb, 0, "%2", arg2);
    StrUtil.stringBufferReplace(sb, 0, "%3", arg3);
    return sb.toString();
  }

  /**
   * Translates the formatted string value using configuration file for translation with
   * arguments of the string format. The string format need to have %1,%2,%3 .... for the
   * arguments in formatted function.
   *
   * @param id key to find in the translation values
   * @param arg1 argument to place in the formatted string.
   * @param arg2 argument to place in the formatted string.
   * @param arg3 argument to place in the formatted string.
   * @param arg4 argument to place in the formatted string.
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id, String arg1, String arg2, String arg3, String arg4)
  {
    StringBuffer sb;
    String translated = translate(id);
    sb = new StringBuffer(translated.length() + 64);
    sb.append(translated);
    StrUtil.stringBufferReplace(sb, 0, "%1", arg1);
    StrUtil.stringBufferReplace(sb, 0, "%2", arg2);
    StrUtil.stringBufferReplace(sb, 0, "%3", arg3);
    StrUtil.stringBufferReplace(sb, 0, "%4", arg4);
    return sb.toString();
  }

  /**
   * Translates the formatted string value using configuration file for translation with
   * arguments of the string format. The string format need to have %1,%2,%3 .... for the
   * arguments in formatted function.
   *
   * @param id key to find in the translation values
   * @param args array of arguments to place in the formatted string 1,2,3,...
   * @return translated value depends on the configuration file.
   * If there is no definition in the translation file, it returns input string value.
   * If translator not initialized, this will return input string back to the caller.
   */
  public static String translate(String id, String[] args)
  {
    StringBuffer sb;
    String translated = translate(id);
    sb = new StringBuffer(translated.length() + 16 * args.length);
    sb.append(translated);
    for(int i = args.length - 1; i >= 0; i--)
      StrUtil.stringBufferReplace(sb, 0, "%" + (i+1), args[i]);
    return sb.toString();
  }

  /**
   * Escape space, colon and equal mark to be used in Language 
   * (java property file) file as help by replacing these with \ + the mark found
   * @param id identity to decide delimiters
   */
  public static String escapeDelimiters(String id)
  {
    StringBuffer sb = null;
    int spacePos = id.indexOf(' ');
    int colonPos = id.indexOf(':');
    int equalPos = id.indexOf('=');
    if (spacePos != -1)
    {
      sb = new StringBuffer(id.length() + 16);
      sb.append(id);
      StrUtil.stringBufferReplace(sb, spacePos, " ", "\\ ");
    }
    if (colonPos != -1)
    {
      if (sb == null)
      {
        sb = new StringBuffer(id.length() + 8);
        sb.append(id);
      }
      StrUtil.stringBufferReplace(sb, colonPos, ":", "\\:");
    }
    if (equalPos != -1)
    {
      if (sb == null)
      {
        sb = new StringBuffer(id.length() + 8);
        sb.append(id);
      }
      StrUtil.stringBufferReplace(sb, equalPos, "=", "\\=");
    }
    if (sb != null)
      return sb.toString();
    return id;
  }
}
