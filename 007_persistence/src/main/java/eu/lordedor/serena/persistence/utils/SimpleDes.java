package eu.lordedor.serena.persistence.utils;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * class used to crypt data from the Caller and decrypt then after retrieving data from persistence layer
 *
 */
public class SimpleDes {

	//static: da condividere con l'intero unit di persistence

	private static Key key = null;
	private SecureRandom sr = null;
	private KeyGenerator kGen = null;
	private Cipher cipher = null;

	/**
	 * Class constructor
	 * @throws eu.lordedor.serena.exception.SerenaException
	 */
	public SimpleDes() throws SerenaException {

	 
		try {
			cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
                        if (key==null){
                            //legge la chiave serializzata nel file serena.cfg
                            FileInputStream fis = null;
                            ObjectInputStream in = null;
                            try {
                                fis = new FileInputStream(PersistenceConfiguration.GetInstance().getSystemDir()+ "serena.cfg");
                                in = new ObjectInputStream(fis);
                                key = (Key)in.readObject();
                            } finally {
                                if (in != null) {
                                    in.close();
                                } else if (fis != null) {
                                    fis.close();
                                }
                            }
                    }
                        
                        
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			//no key file yet: generateKey() must be called to create it
			e.printStackTrace();
		}catch (IOException e){
                       
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
                 } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
                  } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
               }
	}
	/**
	 * this method should be called only once in the whole life of the Product so as to create a key to use in crypt/decrypt activities
	 * The key is immediately serialized into the serena.cfg file under the system directory
	 * @throws eu.lordedor.serena.exception.SerenaException
	 */

	public void generateKey () throws SerenaException{

		try {
			sr = new SecureRandom();

			kGen = KeyGenerator.getInstance("DESEDE");
			//creates a pseudorandom 168 long bitstream
			kGen.init(168,sr);
			key = kGen.generateKey();
			cipher = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
			//salva la chiave nel file serena.cfg sotto la directory di sistema

			FileOutputStream fos = null;
			ObjectOutputStream out = null;
			try {
				fos = new FileOutputStream(PersistenceConfiguration.GetInstance().getSystemDir()+ "serena.cfg");
				out = new ObjectOutputStream(fos);
				out.writeObject(key);
			} finally {
				if (out != null) {
					out.close();
				} else if (fos != null) {
					fos.close();
				}
			}

		} catch (IOException e) {
                        e.printStackTrace();
			throw  new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
		} catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
		}

	}

	/**
	 * cyphers a string using the key loaded from file or generated
	 * @param strToCypher the String to crypt
	 * @return String: the cypher sting 
	 * @throws SerenaException
	 */
	public String cypher (String strToCypher) throws SerenaException{
            
		byte[] bIn = null;
		try {

			cipher.init(Cipher.ENCRYPT_MODE, key);
			bIn = cipher.doFinal(strToCypher.getBytes("UTF-8"));
			//additional base 64 coding to make the resulting string serializable
			//(see also decypher methods)

			String base64Encoded = new String(BASE64EncoderStream.encode(bIn),"UTF-8");

			return base64Encoded;
		} catch (Exception e) {
                       e.printStackTrace();
                       throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.getMessage());
		} 

		
	}
	
	/**
	 * decyphers a string using the key loaded from file or generated
	 * @param strToDecypher the String you want clear
	 * @return String 
	 * @throws SerenaException General Errors
	 */	
	
	public String decypher (String strToDecypher) throws SerenaException{

		byte[] bOut = null;
		try {

			cipher.init(Cipher.DECRYPT_MODE, key);
			//additional base 64 decoding of the serialized string
			//(see also cypher methods)
			bOut = cipher.doFinal(BASE64DecoderStream.decode(strToDecypher.getBytes("UTF-8")));
			return new String(bOut,"UTF-8");
                } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.toString());
                 } catch (IllegalBlockSizeException e) {
                        LogService.getInstance().warn("[SimpleDes]->allowing string that might have not been encrypted...");
                        return strToDecypher;
                } catch (BadPaddingException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.toString());
                } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        throw new SerenaException("[SimplePWBDes]: error while cyphering:" + e.toString());
                }
                catch (ArrayIndexOutOfBoundsException e1){
                    LogService.getInstance().warn("[SimpleDes]->allowing string that might have not been encrypted...");
                    return strToDecypher;
                }
		
	}
}
