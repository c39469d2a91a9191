package com.raldanix.youtube.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class XMLRequest extends BaseRequest
{
	private Node mResult = null;
	
	protected XMLRequest(RequestListener listener)
	{
		super(listener);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// UploadRequest runs this once a chunk: a refused chunk must not keep the last answer
		mResult = null;
		super.doInBackground(params);
		
		if (mData != null)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
			try
			{
				// Do not resolve external entities in server responses
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				DocumentBuilder db = dbf.newDocumentBuilder();
				mResult = db.parse(mData);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	@Override
	public Object getResult()
	{
		return mResult;
	}
}
