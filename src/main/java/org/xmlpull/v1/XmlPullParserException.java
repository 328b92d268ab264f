/*
 * Signals an XML pull parsing error, building its message from an optional text, the parser's
 * position and a chained cause, whose stack trace is printed after that message.
 */
package org.xmlpull.v1;

public final class XmlPullParserException extends Exception 
{

  protected Throwable cause;
  
  public XmlPullParserException (String s) 
  {
    super (s);
  }

  public XmlPullParserException(String msg, XmlPullParser parser, Throwable chain) 
  {
    super (
        (msg==null ? "" : msg+" ")+
        (parser == null ? "" : "(position:"+parser.getPositionDescription()+") ")+
        (chain == null ? "" : "caused by: "+chain)      
        );
    this.cause = chain;
  }

  public final void printStackTrace() 
  {
    if(cause == null) 
    {
      super.printStackTrace();
    } 
    else 
    {
      // Holding the System.err lock keeps the header line and the cause's trace together when
      // other threads print.
      synchronized(System.err) 
      {
        System.err.println(super.getMessage()+"; nested exception is:");
        cause.printStackTrace();
      }
    }
  }
  
}
