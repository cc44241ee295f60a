/*
 * Parses one cookie from a Set-Cookie header value into a name, value, domain, path, expiry and
 * secure flag, and rejects malformed input with IllegalArgumentException. splitHeader first cuts a
 * header that holds several cookies at its commas and rejoins the pieces that an expiry weekday
 * splits apart. Each resulting string can then be passed to the constructor along with the host
 * that sent it. matches then decides whether the cookie goes with a request to a given host and
 * path, and equals treats cookies with the same name, domain and path as one cookie.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class Cookie
{
  /**
   * Month abbreviations in calendar order, so an entry's index is its Calendar month number (jan
   * is 0).
   */
  private static String[] MONTHS =
  {
    "jan",
    "feb",
    "mar",
    "apr",
    "may",
    "jun",
    "jul",
    "aug",
    "sep",
    "oct",
    "nov",
    "dec"
  };
  
  /**
   * Weekday abbreviations looked for at the end of comma-separated tokens in splitHeader; their
   * order does not matter.
   */
  private static String[] DAYS =
  {
    "Mon",
    "Tue",
    "Wed",
    "Thu",
    "Fri",
    "Sat",
    "Sun"
  };
  
  private String name;
  private String value;
  private String domain = null;
  private String path = null;
  private Date expires = null;
  private boolean secure = false;
  /**
   * Cursor state shared by splitHeader and nextToken. splitHeader resets both before reading
   * tokens and clears input afterwards.
   */
  private static String input;
  private static int position = 0;
  
  private Cookie()
  {
    
  }
  
  public Cookie(String setCookieHeader, String defaultDomain)
  {
    // The first ';'-separated piece must be the name=value pair; an empty split, or a first piece
    // with no '=', is rejected.
    Vector vector = Utils.split(setCookieHeader, ';');
    if (vector.size() <= 0) {
      throw new IllegalArgumentException();
    }
    String nameValue = (String)vector.elementAt(0);
    int eq = nameValue.indexOf('=');
    if (eq == -1) {
      throw new IllegalArgumentException();
    }
    this.name = nameValue.substring(0, eq).trim();
    this.value = nameValue.substring(eq + 1).trim();
    for (int i = 1; i < vector.size(); i++)
    {
      String attr = (String)vector.elementAt(i);
      String attrName;
      String attrVal;
      // An attribute with no '=' is a flag such as secure: the whole lowercased piece serves as
      // both its name and its value.
      if ((eq = attr.indexOf('=')) == -1)
      {
        attrName = attr.toLowerCase();
        attrVal = attrName;
      }
      else
      {
        attrName = attr.substring(0, eq).trim().toLowerCase();
        attrVal = attr.substring(eq + 1).trim();
      }
      if (attrName.length() != 0) {
        if (attrName.equals("path"))
        {
          this.path = attrVal;
        }
        else if (attrName.equals("domain"))
        {
          // An empty domain attribute counts as absent, so the host-based default further down
          // applies.
          this.domain = attrVal.length() == 0 ? null : attrVal;
        }
        else if (attrName.equals("expires"))
        {
          // After splitHeader drops the weekday, a value like "09-Jun-2021 10:18:14 GMT" splits
          // into three parts, giving date "09-Jun-2021" and time "10:18:14". With more than three
          // parts, as in "09 Jun 2021 10:18:14", the first three are joined with '-' into the same
          // date form and the fourth is the time.
          Vector parts = Utils.split(attrVal, ' ');
          if (parts.size() < 3) {
            throw new IllegalArgumentException();
          }
          try
          {
            String datePart;
            String timePart;
            if (parts.size() > 3)
            {
              datePart = new StringBuffer().append((String)parts.elementAt(0)).append("-").append((String)parts.elementAt(1)).append("-").append((String)parts.elementAt(2)).toString();
              timePart = (String)parts.elementAt(3);
            }
            else
            {
              datePart = (String)parts.elementAt(0);
              timePart = (String)parts.elementAt(1);
            }
            Calendar cal = Calendar.getInstance();
            // Fields are set in GMT. Calendar constants 1, 2, 5, 11, 12 and 13 are YEAR, MONTH,
            // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND. Fields not set here, such as
            // milliseconds, keep the values getInstance gave them.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            Vector dmy = Utils.split(datePart, '-');
            cal.set(1, Integer.parseInt((String)dmy.elementAt(2)));
            String monthName = ((String)dmy.elementAt(1)).toLowerCase();
            int midx;
            // The month is the first entry that starts with the lowercased name, so "Jun" gives
            // index 5.
            for (midx = 0; midx < MONTHS.length && 
              !MONTHS[midx].startsWith(monthName); midx++) {}
            cal.set(2, midx);
            cal.set(5, Integer.parseInt((String)dmy.elementAt(0)));
            Vector hms = Utils.split(timePart, ':');
            cal.set(11, Integer.parseInt((String)hms.elementAt(0)));
            cal.set(12, Integer.parseInt((String)hms.elementAt(1)));
            cal.set(13, Integer.parseInt((String)hms.elementAt(2)));
            this.expires = cal.getTime();
          }
          catch (Exception e)
          {
            throw new IllegalArgumentException();
          }
        }
        else if (attrName.equals("secure"))
        {
          this.secure = true;
        }
      }
    }
    if (this.path == null) {
      this.path = "/";
    }
    if (this.domain != null)
    {
      String bare = bareDomain(this.domain);
      if ((!domainMatches(defaultDomain, bare)) || ((bare.indexOf('.') == -1) && (!bare.equals(defaultDomain.toLowerCase())))) {
        throw new IllegalArgumentException();
      }
    }
    if (this.domain == null)
    {
      Vector parts = Utils.split(defaultDomain, '.');
      if (parts.size() < 3)
      {
        this.domain = defaultDomain;
      }
      else
      {
        this.domain = new StringBuffer().append(".").append(parts.elementAt(parts.size() - 2)).append(".").append(parts.elementAt(parts.size() - 1)).toString();
      }
    }
  }
  
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof Cookie)) {
      return false;
    }
    Cookie other = (Cookie)obj;
    // Value, expiry and the secure flag play no part, so a newer cookie with the same name, domain
    // and path equals an older one.
    return (!other.name.equals(this.name)) || (!other.domain.equals(this.domain)) || (!other.path.equals(this.path)) ? false : true;
  }
  
  public static Vector splitHeader(String input)
  {
    Vector vector = new Vector();
    StringBuffer sb = new StringBuffer();
    position = 0;
    Cookie.input = input;
    String token;
    // For "a=b; expires=Wed, 09-Jun-2021 10:18:14 GMT, c=d" the tokens are "a=b; expires=Wed", "
    // 09-Jun-2021 10:18:14 GMT" and " c=d". The first loses "Wed" and is joined to the second,
    // which gives two cookie strings.
    while ((token = nextToken()) != null)
    {
      // A token ending in a weekday name is the start of an expires date, so it is joined with the next token
      boolean hasDayName = false;
      for (int i = 0; i < DAYS.length; i++) {
        if (token.endsWith(DAYS[i]))
        {
          token = token.substring(0, token.length() - DAYS[i].length());
          hasDayName = true;
          break;
        }
      }
      sb.append(token);
      if (!hasDayName)
      {
        vector.addElement(sb.toString());
        sb = new StringBuffer();
      }
    }
    Cookie.input = null;
    return vector;
  }
  
  /**
   * Returns the characters up to the next comma and moves position past that comma and any commas
   * right after it. It gives null at the end of input and also for an empty token, and either case
   * ends splitHeader's loop.
   */
  private static String nextToken()
  {
    StringBuffer sb = new StringBuffer();
    int len = input.length();
    while (position < len)
    {
      char c = input.charAt(position);
      if (c != ',')
      {
        sb.append(c);
        position++;
      }
      else
      {
        position++;
        while ((position < len) && (input.charAt(position) == ',')) {
          position++;
        }
        break;
      }
    }
    return sb.length() == 0 ? null : sb.toString();
  }
  
  public final boolean matches(String host, String path)
  {
    // The path test is a plain prefix test: path "/a" matches requests for "/a", "/ab" and "/a/b".
    return (domainMatches(host, this.domain)) && (path.startsWith(this.path));
  }
  
  private static String bareDomain(String domain)
  {
    // Lowercases the domain and drops one leading dot, so ".Example.com" becomes "example.com".
    domain = domain.toLowerCase();
    return domain.startsWith(".") ? domain.substring(1) : domain;
  }
  
  private static boolean domainMatches(String host, String domain)
  {
    if ((host == null) || (domain == null)) {
      return false;
    }
    host = host.toLowerCase();
    String bare = bareDomain(domain);
    return (bare.length() != 0) && ((host.equals(bare)) || (host.endsWith(".".concat(bare))));
  }
  
  public final String toString()
  {
    return new StringBuffer().append(this.name).append("=").append(this.value).toString();
  }
  
  public final Date getExpires()
  {
    return this.expires;
  }
  
  public final boolean isSecure()
  {
    return this.secure;
  }
}
