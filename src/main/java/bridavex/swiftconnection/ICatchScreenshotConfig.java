/*
 * Mutable screenshot file settings passed to the renderer's DoSnapShot; every field starts as an
 * empty string or zero.
 */
package bridavex.swiftconnection;

public class ICatchScreenshotConfig
{
	public String m_sFileName;
	public Integer m_nFileNumber;
	public String m_sFileExt;
	public Integer m_nFileCompression;
	public String m_sFileDir;
	public String m_sFileSubDir;

	ICatchScreenshotConfig()
	{
		m_sFileName = "";
		m_nFileNumber = 0;
		m_sFileExt = "";
		m_nFileCompression = 0;
		m_sFileDir = "";
		m_sFileSubDir = "";
	}
}
