package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The class that provides localization support, automatically 
 * choosing the locale specified by <CODE>microedition.locale</CODE>
 * system property
 */
public final class Localizer {

    /** The messages for default locale. */
    private static Hashtable messages;

    /** Whether the last character read by readLogicalLine was '\r'. */
    private static boolean afterCR = false;

    
    /**
     * Attempts to load default locale bundle. Return value indicates if loading was done.
     * @return true if loaded or false if no proper messages for the given locale were found.
     */
    private static boolean loadDefaultBundle() {
        // This property may be null. loadBundle then skips the locale variants and tries the base
        // file only.
        String localeName = System.getProperty("microedition.locale");
        return loadBundle(localeName);
    }

        
    /**
     * Attempts to load the resource bundle for the specified locale name
     * @param localeName
     * @return true if loading was done or false otherwise
     */
    private static boolean loadBundle(String localeName) {
        InputStream is = null;
		// Resources are looked up through the Runtime object's class. All paths used are absolute
		// (leading '/'), so that class's package does not matter.
		Class runtimeClass = Runtime.getRuntime().getClass();
        try
        {
            // A length of at least 2 keeps the substring(0, 2) below valid.
            if (localeName != null && localeName.length() > 1)
            {
                // Splits the path into nameBase "/PelraVik/messages" and extension ".properties".
                int lastDot = "/PelraVik/messages.properties".lastIndexOf('.');
                String nameBase = "/PelraVik/messages.properties".substring(0, lastDot);
                String extension = "/PelraVik/messages.properties".substring(lastDot);

				// For "en-US" the lookups are "/PelraVik/messages_en_US.properties", then
				// "/PelraVik/messages_en.properties", then the base file.
				localeName = localeName.replace('-', '_');
				
                // Attempting to load specific bundle:
                if ((is = runtimeClass.getResourceAsStream(nameBase + "_" + localeName + extension)) == null)
                {
                        // Attempting to load language only:
						is = runtimeClass.getResourceAsStream(nameBase + "_" + localeName.substring(0, 2) + extension);
                }
            }

            if (is == null)
            {
                is = runtimeClass.getResourceAsStream("/PelraVik/messages.properties");
            }

            if (is == null)
            {
                resolveArgument("Error when initializing localization support, reason: {0}",
                       new Object[] {"No messages found"});
                return false;
            }

            // messages is set before it is filled. If loadProperties throws partway, the partial
            // table stays, and format will not try to load again.
            messages = new Hashtable();
            loadProperties(is);
            return true;
        }
        catch (Exception e)
        {
            resolveArgument("Error when initializing localization support, reason: {0}", 
                          new Object[] {e.getMessage()});
            return false;
        }
    }


    /**
     * The simplest form of getting a message by the given key.
     * @param key   The key of the message
     * @return  Formatted message looked up in the messages bundle
     */
    public static final String getString(String key)
    {
        // Arguments are null here, so every {n} placeholder in the message becomes a single space.
        return format(key, null);
    }


    /**
     * Looks up the message for the given key and replaces each {n} placeholder
     * with the string value of the n-th argument.
     * 
     * @param key   The key of the message
     * @param arguments An array of arguments for the given message format (converted
     * into strings through toString()).
     * @return  Formatted message looked up in the messages bundle
     */
    private static String format(String key, Object[] arguments)
    {
        // Loaded lazily on first lookup. If loading fails, messages stays null and every later
        // call tries again.
        if (messages == null)
        {
            if (!loadDefaultBundle())
                return " ";
        }

        StringBuffer sb = new StringBuffer();

        String pattern = null;
        // A missing key or a failed load gives a single space, never null.
        if ((pattern = (String) messages.get(key)) == null)
            return " ";

        int pLength = pattern.length();
        // depth counts nested braces, and only the outermost pair is replaced. Example: "Hi {0}!"
        // with arguments {"x"} gives "Hi x!".
        int depth = 0;
        int sBegin = -1;
        int copyStart = 0;

        for (int i = 0; i < pLength; i++)
        {

            if (pattern.charAt(i) == '{')
            {
                depth++;
                if (depth == 1)
                {
                    sBegin = i;
                    sb.append(pattern.substring(copyStart, i));
                    copyStart = i;
                }
            }
          
            if (pattern.charAt(i) == '}')
            {
                // Compares the depth before the decrement, so only the brace that closes the
                // outermost '{' triggers substitution.
                if (depth-- == 1)
                {
                    sb.append(resolveArgument(pattern.substring(sBegin + 1, i), arguments));
                    sBegin = -1;
                    copyStart = i + 1;
                }
            }
        }

        // An unclosed '{' uses the rest of the pattern as the argument key. Example: "a{0" with
        // {"x"} gives "ax".
        if (depth > 0)
            sb.append(resolveArgument(pattern.substring(sBegin + 1), arguments));
        else
            sb.append(pattern.substring(copyStart));

        return sb.toString();
    }



    /* Code below is used to load .properties file from the given InputStream. */

    /**
     * 
     * @param is    InputStream which contains the properties for loading 
     * @throws IOException
     */
    private static synchronized void loadProperties(InputStream is) throws IOException
    {
        int valueStart;
        char c;

        // Decodes with the platform default character encoding.
        InputStreamReader isr = new InputStreamReader(is);
        String line;
 
        // readLogicalLine returns null only at end of stream when nothing was read, so a final
        // line without a newline is still parsed.
        while ((line = readLogicalLine(isr)) != null)
        {
            if (line.length() > 0)
            {

                // Find start of key
                int len = line.length();
                int keyStart;

                for (keyStart = 0; keyStart < len; keyStart++)
                    if (" \t\r\n\f".indexOf(line.charAt(keyStart)) == -1)
                        break;

                // Blank lines are ignored
                if (keyStart == len)
                    continue;

                // Continue lines that end in slashes if they are not comments
                char firstChar = line.charAt(keyStart);
                // Lines starting with '#' or '!' are comments and are skipped, and their trailing
                // backslashes are not treated as continuations.
                if ((firstChar != '#') && (firstChar != '!'))
                {
                    // A continuation drops the trailing backslash and the next line's leading
                    // whitespace. "a=b\" followed by "   c" becomes "a=bc". End of stream counts
                    // as an empty next line.
                    while (endsWithContinuation(line))
                    {
                        String nextLine = readLogicalLine(isr);
                        if (nextLine == null)
                            nextLine = "";
                        String loppedLine = line.substring(0, len - 1);
                        // Advance beyond whitespace on new line
                        int startIndex = 0;

                        for (startIndex = 0; startIndex < nextLine.length(); startIndex++)
                            if (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1)
                                break;

                        nextLine = nextLine.substring(startIndex, nextLine.length());
                        line = new String(loppedLine + nextLine);
                        len = line.length();
                    }


                    // Find separation between key and value
                    int separatorIndex;

                    for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++)
                    {
                        c = line.charAt(separatorIndex);

                        // A backslash skips the following character, so escaped '=', ':' or spaces
                        // stay inside the key.
                        if (c == '\\')
                            separatorIndex++;
                        else if ("=: \t\r\n\f".indexOf(c) != -1)
                            break;
                    }

                    // Skip over whitespace after key if any
                    for (valueStart = separatorIndex; valueStart < len; valueStart++)
                        if (" \t\r\n\f".indexOf(line.charAt(valueStart)) == -1)
                            break;

                    // Skip over one non whitespace key value separators if any
                    if (valueStart < len)
                        if ("=:".indexOf(line.charAt(valueStart)) != -1)
                            valueStart++;


                    // Skip over white space after other separators if any
                    while (valueStart < len)
                    {
                        if (" \t\r\n\f".indexOf(line.charAt(valueStart)) == -1)
                            break;
                        valueStart++;
                    }

                    // Grab the key and value
                    String key = line.substring(keyStart, separatorIndex);
                    // A line with no separator becomes a key with an empty value.
                    String value = (separatorIndex < len) ? line.substring(valueStart, len) : "";

                    //prune the back slashes before putting them in the hashtable
                    key = unescape(key);
                    value = unescape(value);
                    messages.put(key, value);

                }
            }
        }
    }


    private static String readLogicalLine(InputStreamReader reader) throws IOException
    {
        int c;
        StringBuffer logicalLine = new StringBuffer("");

        // A line ends at '\r', '\n' or a "\r\n" pair; the '\n' of a pair is skipped here.
        while ((c = reader.read()) != -1)
        {
            boolean pairEnd = afterCR && (char) c == '\n';
            afterCR = (char) c == '\r';
            if (pairEnd)
                continue;
            if (((char) c == '\r') || ((char) c == '\n'))
                return logicalLine.toString();
            logicalLine.append((char) c);
        }
        
        if (logicalLine.length() > 0)
            return logicalLine.toString();
        else
            return null;
    }


    private static boolean endsWithContinuation(String line)
    {
        int count = 0;
        // Counts trailing backslashes. Only an odd count means the last one is unescaped: "a\\"
        // has two and does not continue.
        for (int i = line.length() - 1; (i >= 0) && (line.charAt(i--) == '\\'); count++)
            ;
        if ((count % 2) == 1) // Odd number of slashes
            return true;
        else
            return false;
    }


    private static String unescape(String input)
    {
        int len = input.length();
        char aChar;
        StringBuffer out = new StringBuffer(len);

        for (int x = 0; x < len; )
        {
            aChar = input.charAt(x++);

            if (aChar == '\\')
            {
                aChar = input.charAt(x++);
                if (aChar == 'u')
                {
                    // Read the xxxx
                    int value = 0;

                    for (int i = 0; i < 4; i++)
                    {
                        aChar = input.charAt(x++);
                        switch (aChar)
                        {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - 48;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 97;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 65;
                                break;
                            default:
                                // A non-hex digit turns the whole value into a single space, not
                                // just this escape.
                                return " ";
                        }

                    }

                    out.append((char) value);
                }
                else
                {
                    // Other escaped characters, such as "\=" or "\\", stand for themselves.
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    out.append(aChar);
                }
            } 
            else
            {
                out.append(aChar);
            }
        }
        return out.toString();
    }

    /**
     * The key must be a decimal index inside params. Otherwise, or when that element is null, the
     * result is a single space.
     */
    private static String resolveArgument(String key, Object[] params)
    {
        try
        {
            int index = Integer.parseInt(key);
            if (params != null && index >= 0 && index < params.length)
            {
                if (params[index] == null)
                    return " ";
                else
                    return params[index].toString();
            }
            else
            {
                return " ";
            }
        }
        catch (NumberFormatException e)
        {
            return " ";
        }
    }
}
