/*
 * Sends one postcard, with its recipients, font, front image and message image, as a SOAP body
 * held in byte parts instead of one string. The constructor builds three XML fragments around two
 * open image elements and Base64-encodes the front image file. It wraps all of this in a
 * PostcardPayload. execute hands that payload to the inherited ZaRequest execute and parses the
 * reply.
 */
package com.galronor.android.library.account.soap;

import android.util.Base64;

import com.galronor.android.library.common.net.HttpConnection;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.Countries;
import com.galronor.android.library.photostudio.cards.Postcard;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZaRequestCreateOrUpdatePostcardBundle extends ZaRequest
{
	/**
	 * Holds the body as seven byte arrays written back to back, with the encoded front image and
	 * the encoded text image filling the gaps between the XML fragments.
	 */
	private class PostcardPayload extends HttpConnection.HttpPayload
	{
		private byte[] envelopePrefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>".getBytes();
		private byte[] xmlPrefix;
		private byte[] base64Image;
		private byte[] xmlInfix;
		private byte[] base64Text;
		private byte[] xmlSuffix;
		private byte[] envelopeSuffix;
		
		private PostcardPayload(String xmlPrefix, String imagePath,String xmlInfix,byte[] base64Text,String xmlSuffix) throws ZException
		{
			this.xmlPrefix = xmlPrefix.getBytes();
			// A null imagePath leaves the front image empty, so FrontImage is sent with no
			// content.
			this.base64Image = imagePath == null ? new byte[0] : getBase64(imagePath);
			this.xmlInfix = xmlInfix.getBytes();
			this.base64Text = base64Text;
			this.xmlSuffix = xmlSuffix.getBytes();
			this.envelopeSuffix = "</soap:Body></soap:Envelope>".getBytes();
		}

		@Override
		public String getContentType()
		{
			return "text/xml; charset=utf-8";
		}

		@Override
		public int getContentLength()
		{
			// Sums the same seven arrays that writeTo emits. A part added to one method but not
			// the other makes the declared length wrong.
			return 	envelopePrefix.length +
					xmlPrefix.length +
					base64Image.length +
					xmlInfix.length +
					base64Text.length +
					xmlSuffix.length +
					envelopeSuffix.length;
		}

		@Override
		public void writeTo(OutputStream os) throws IOException
		{
			os.write(envelopePrefix);
			os.write(xmlPrefix);
			os.write(base64Image);
			os.write(xmlInfix);
			os.write(base64Text);
			os.write(xmlSuffix);
			os.write(envelopeSuffix);
		}
	
		/**
		 * Reads the whole file into memory in 8 KB chunks and returns its Base64.DEFAULT encoding.
		 * Any failure, including a missing file, becomes a ZException with the read-error string.
		 */
		private byte[] getBase64(String path) throws ZException
		{
			try
			{
		   		if (path == null) return new byte[0];

		   		FileInputStream fis = new FileInputStream(path);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				byte[] fileData = new byte[8192];
				int fileLen;
				
				try
				{
					while ((fileLen = fis.read(fileData)) >= 0) bos.write(fileData,0,fileLen);
				}
				finally
				{
					// Closing in finally releases the file even if a read throws.
					fis.close();
				}

				fileData = bos.toByteArray();
				
				bos.close();
				
				return Base64.encode(fileData, Base64.DEFAULT);
			}
			catch (Exception e)
			{
				throw new ZException(R.string.de_read,e);
			}
		}
	}

	
	private PostcardPayload mPostcardPayload;

	public ZaRequestCreateOrUpdatePostcardBundle(
			//account 
			String zaEmail, String zaPassword,String language,
			//postcard
			Postcard card,Address to[]) throws ZException
	{
		StringBuilder b = new StringBuilder();
		
		b.append("<zp:CreateOrUpdatePostcardBundle");
		b.append(" xmlns:zp=\"http://vendor.example/postcard/2014/12/v2\" xmlns:zpi=\"http://vendor.example/insight/postcard/2014/12/v2\">");
		b.append("<zp:ZAID xsi:nil=\"true\" />");
		b.append("<zp:ZAEmail>"); b.append(escape(zaEmail)); b.append("</zp:ZAEmail>");
		b.append("<zp:ZAPassword>"); b.append(escape(zaPassword == null ? "" : zaPassword)); b.append("</zp:ZAPassword>");
		b.append("<zp:Language>"); b.append(language); b.append("</zp:Language>");
		b.append("<zp:Postcards>"); 
		b.append("<zpi:Postcard>"); 
		b.append("<zpi:Addresses xmlns:zai=\"http://vendor.example/insight/account/2013/07/v1\">");
		
		// Each entry in to becomes one RecipientAddress, in array order, and an empty array gives
		// an empty Addresses element.
		for (Address a : to)
		{
			b.append("<zai:RecipientAddress>");
			b.append("<zai:City>"); b.append(escape(a.city)); b.append("</zai:City>");
			b.append("<zai:CountryCode>"); b.append(a.cc); b.append("</zai:CountryCode>");
			// The country name comes from the Countries lookup by code, not from the address.
			b.append("<zai:CountryName>"); b.append(escape(Countries.byCc(a.cc).name)); b.append("</zai:CountryName>");
			b.append("<zai:Ex>"); b.append(escape(a.name2)); b.append("</zai:Ex>");
			b.append("<zai:FullName>"); b.append(escape(a.name)); b.append("</zai:FullName>");
			b.append("<zai:Note/>");
			b.append("<zai:StateName>"); b.append(escape(a.state)); b.append("</zai:StateName>");
			b.append("<zai:Street>"); b.append(escape(a.street)); b.append("</zai:Street>");
			b.append("<zai:Zip>"); b.append(escape(a.zip)); b.append("</zai:Zip>");
			b.append("</zai:RecipientAddress>");
		}

		b.append("</zpi:Addresses>");
		b.append("<zpi:FontName>"); b.append(CardFonts.get(card.font).name); b.append("</zpi:FontName>");
		b.append("<zpi:FrontImage>");
		
		// prefixXml ends inside an open FrontImage element. The payload writes the image bytes
		// there and then writes infixXml, which starts by closing that element.
		String prefixXml = b.toString();
		
		b.setLength(0); b.append("</zpi:FrontImage>");
		
		// With a template id, the template is named and no image file is read, because the payload
		// creation below passes a null path.
		if (card.imageTemplateId != null)
		{
			b.append("<zpi:FrontTemplateImageId>");
			b.append(card.imageTemplateId);
			b.append("</zpi:FrontTemplateImageId>");
		}
		else
		{
			b.append("<zpi:FrontTemplateImageId/>");
		}
		
		b.append("<zpi:Message>"); b.append(escape(card.text)); b.append("</zpi:Message>");
		b.append("<zpi:MessageImage>");
		
		// infixXml likewise ends inside MessageImage, which is filled with the bytes from
		// getTextImageBase64 before suffixXml closes it.
		String infixXml = b.toString();

		b.setLength(0); b.append("</zpi:MessageImage>");
		b.append("<zpi:TemplateCode/>");
		b.append("<zpi:UseMessageImage>"); b.append("true"); b.append("</zpi:UseMessageImage>"); 
		b.append("</zpi:Postcard>");
		b.append("</zp:Postcards>");
		b.append("</zp:CreateOrUpdatePostcardBundle>");
		
		String suffixXml = b.toString();
		
		try
		{
			// Building the payload holds whole images in memory. An OutOfMemoryError therefore
			// reaches callers as a ZException with the out-of-memory string.
			mPostcardPayload = new PostcardPayload(prefixXml,card.imageTemplateId != null ? null : card.imagePath,infixXml,card.getTextImageBase64(),suffixXml);
		}
		catch (OutOfMemoryError err)
		{
			throw new ZException(R.string.ze_oom);
		}
	}

	public ZaResponseCreateOrUpdatePostcardBundle execute() throws ZException
	{
		ZaResponseCreateOrUpdatePostcardBundle resp = new ZaResponseCreateOrUpdatePostcardBundle();
		
		resp.parse(super.execute(1,"CreateOrUpdatePostcardBundle",mPostcardPayload));
		
		return resp;
	}
}
