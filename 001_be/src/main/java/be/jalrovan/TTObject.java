package be.jalrovan;

/**
 * The QNxt and QPrv queue links both start as null.
 */
public abstract class TTObject
{
  // QNxt en QPrv: links naar het volgende en vorige object in een queue
  public TTObject QNxt = null, QPrv = null;
}
