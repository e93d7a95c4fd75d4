package com.brabetix.android.fiskalizacija;

import android.content.Context;

import com.brabetix.android.DigestUtils;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CExtraAtributi;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.CTvrtkaDefaults;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

/**
 * Klasa koja racuna zastitni kod (ZKI).
 */
public class ZastitniKodIzracun {

	public String oib = null;
	public Date datumVrijeme = null;

	/**
	 * Broj racuna
	 */
	public String bor = null;

	public String opp = null;
	public String onu = null;

	/**
	 * Ukupni iznos racuna.
	 */
	public String uir = null;

	/**
	 * Metoda koja od postavljenih polja sastavi tekst, potpise ga
	 * (SHA1withRSA, kljucem iz keystorea u BKS ili PKCS12 formatu) i od
	 * potpisa izracuna MD5.
	 * 
	 * @param c
	 *            Kontekst android aplikacije.
	 * @param pwd
	 *            Zaporka keystorea.
	 * @return Rezultat generiranja koda u obliku heksadecimalnog stringa koji
	 *         moze imati slova od a do f, ili null ako potpis nije dobiven.
	 */
	public String izracunajZastitniKod(Context c, String pwd) throws ZKIException {
		// Fields are joined in a fixed order (oib, date, bor, opp, onu, uir) with no separators,
		// and null fields are skipped. Reordering changes the signed bytes and so the code.
		// Example: "12345678901" + "01.02.2013 10:15:30" + "12345" + ...
		String medjurezultat = "";

		if (this.oib != null) {
			medjurezultat += this.oib;
		}

		if (this.datumVrijeme != null) {
			// The pattern is fixed, and the day comes first with dots. With a different pattern
			// the same moment signs to a different code.
			String datVrij = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(this.datumVrijeme);
			medjurezultat += datVrij;
		}

		if (this.bor != null) {
			medjurezultat += this.bor;
		}

		if (this.opp != null) {
			medjurezultat += this.opp;
		}

		if (this.onu != null) {
			medjurezultat += this.onu;
		}

		if (this.uir != null) {
			medjurezultat += this.uir;
		}

		Exception eBKS = null;
		Exception ePKCS = null;
		KeyStore keyStore = null;

		// BKS is tried first. PKCS12 is tried only if BKS threw, and both read the same file.
		try {
			keyStore = openBKSKeystore(c.getFilesDir() + "/key.bks", pwd);
		} catch (KeyStoreException e) {
			eBKS = e;
		} catch (NoSuchAlgorithmException e) {
			eBKS = e;
		} catch (CertificateException e) {
			eBKS = e;
		} catch (IOException e) {
			eBKS = e;
		}

		if (eBKS != null) {
			eBKS.printStackTrace();

			try {
				keyStore = openPKCS12Keystore(c.getFilesDir() + "/key.bks", pwd);
			} catch (KeyStoreException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (CertificateException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (IOException e) {
				ePKCS = e;
				e.printStackTrace();
			}
		}

		/*
		 * Ako se keystore nije uspio otvoriti ni kao BKS ni kao PKCS12, baca se
		 * iznimka.
		 */
		if (keyStore == null || (eBKS != null && ePKCS != null)) {
			// Only the BKS exception becomes the cause. The PKCS12 exception is only printed.
			throw new ZKIException("Gre\ufffdka kod otvaranja KeyStore!", eBKS);
		}

		byte[] potpisano = null;

		/*
		 * Potpisivanje medjurezultata; od potpisa se zatim racuna MD5.
		 */
		try {
			Key privatni = null;

			/*
			 * Kljuc se, ovisno o tipu aplikacije, trazi pod aliasom "FISKAL 1"
			 * ili pod fiksnim aliasom.
			 */
			if (keyStore.getType().equals("PKCS12")) {
				// Only app type 1 scans aliases. Every other type uses the fixed alias.
				if (Application.getAppConfig().getAppType() == 1) {
					// The match ignores case and the first match wins. If no alias matches, the
					// key stays null.
					for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
						String alias = enumeration.nextElement();

						if ("FISKAL 1".equalsIgnoreCase(alias)) {
							// In PKCS12 the key password equals the keystore password. The BKS
							// branch below uses a fixed key password instead.
							privatni = keyStore.getKey(alias, pwd.toCharArray());

							// Uzima se prvi.
							break;
						}
					}

				} else {
					privatni = keyStore.getKey("le-bc3fe321-1d4b-44b8-9c38-16fd34292504", pwd.toCharArray());
				}
			} else {
				if (Application.getAppConfig().getAppType() == 1) {
					for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
						String alias = enumeration.nextElement();

						if ("FISKAL 1".equalsIgnoreCase(alias)) {
							privatni = keyStore.getKey(alias, "password".toCharArray());

							// Uzima se prvi.
							break;
						}
					}

				} else {
					privatni = keyStore.getKey("le-bc3fe321-1d4b-44b8-9c38-16fd34292504", "password".toCharArray());
				}
			}

			Signature biljeznik = Signature.getInstance("SHA1withRSA");

			biljeznik.initSign((PrivateKey) privatni);
			biljeznik.update(medjurezultat.getBytes());
			potpisano = biljeznik.sign();
		} catch (Exception e) {
			throw new ZKIException("Gre\ufffdka kod generiranja ZKI", e);
		}

		// Racunanje MD5 za potpisano.
		String s = null;

		// MD5 gives 16 bytes, so the result is 32 lowercase hex characters. It is null only for an
		// empty signature.
		if ((potpisano != null) && (potpisano.length > 0)) {
			s = new String(Hex.encodeHex(DigestUtils.md5(potpisano)));
		}

		return s;
	}

	/**
	 * Metoda za izracun ZKI za dokument.
	 * 
	 * @param d
	 *            Dokument za koji se racuna ZKI.
	 * @param c
	 *            Kontekst android aplikacije.
	 * @return Izracunati ZKI, ili null ako fiskalizacija nije ukljucena ili
	 *         lokacija dokumenta ne postoji.
	 * @throws ZKIException
	 *             U slucaju neispravnih podataka ili greske kod izracuna ZKIa.
	 */
	public static String getZki(Dokument d, Context c) throws ZKIException {
		// With fiscalization off, nothing is validated and null is returned.
		if (!ConfigHelper.hasFiskalizacija()) {
			return null;
		}

		SpDbHelper dbHandler = Application.getDbHandler();

		Lokacija lokacija = Lokacija.get(dbHandler, d.lokacijaId);

		// A missing location also yields null, not an exception.
		if (lokacija == null) {
			return null;
		}

		CPutnik putnik = (CPutnik) dbHandler.getAppDictionary("putnik");
		CTvrtkaDefaults td = (CTvrtkaDefaults) dbHandler.getAppDictionary("tvrtkaDefaults");
		CExtraAtributi ex = (CExtraAtributi) dbHandler.getAppDictionary("extraAtributi");
		
		ZastitniKodIzracun zki = new ZastitniKodIzracun();

		// The document number must be positive. Zero or negative throws.
		if (d.brojDokumenta > 0) {
			zki.bor = String.valueOf(d.brojDokumenta);
		} else {
			throw new ZKIException("Krivi broj dokumenta: " + d.brojDokumenta);
		}

		if (d.datumVrijeme != null) {
			zki.datumVrijeme = d.datumVrijeme;
		} else {
			throw new ZKIException("Krivo vrijeme dokumenta: " + d.datumVrijeme);
		}

		// The OIB that is signed comes from extraAtributi.
		if (StringUtil.isNullOrEmpty(ex.oib)) {
			throw new ZKIException("Krivi oib: " + lokacija.kontakt.oib);
		} else {
			zki.oib = ex.oib;
		}

		// With no premises code configured, onu is fixed at "1" and the agent prefix becomes opp.
		// Otherwise the prefix becomes onu and the configured code becomes opp. Both paths require
		// a non-empty prefix.
		if (StringUtil.isNullOrEmpty(ConfigHelper.getSifraPoslovniProstor())) {
			zki.onu = "1";
			if (!StringUtil.isNullOrEmpty(putnik.putnikPrefiks)) {
				zki.opp = putnik.putnikPrefiks;
			} else {
				throw new ZKIException("Kriva oznaka prodajnog mjesta: " + putnik.putnikPrefiks);
			}
		} else {
			if (!StringUtil.isNullOrEmpty(putnik.putnikPrefiks)) {
				zki.onu = putnik.putnikPrefiks;
			} else {
				throw new ZKIException("Kriva oznaka prodajnog mjesta: " + putnik.putnikPrefiks);
			}

			zki.opp = ConfigHelper.getSifraPoslovniProstor();
		}

		// Locale.US forces a dot separator with exactly two decimals, e.g. 1245.5 -> "1245.50". A
		// locale-dependent comma would change the signed text.
		zki.uir = String.format(Locale.US, "%.2f", d.ukupnoIznos);

		// The keystore password comes from tvrtkaDefaults.
		return zki.izracunajZastitniKod(c, td.pass);
	}

	/**
	 * Testna metoda koja izracunava zastitni kod za fiksne testne podatke i
	 * trenutno vrijeme.
	 * 
	 * @param c
	 *            Kontekst android aplikacije.
	 * @param pwd
	 *            Zaporka keystorea.
	 * @return 32-znamenkasti zastitni kod, ili tekst greske ako potpis nije
	 *         dobiven.
	 */
	public static String izracunajZastitniKodTest(Context c, String pwd) throws ZKIException {
		// Uvrstavanje oib
		String oib = "12345678901";
		// Same field order as izracunajZastitniKod, but with fixed values and the current time, so
		// each call gives a different code.
		String medjurezultat = oib;

		// Uvrstavanje trenutnog vremena
		String datVrij = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
		medjurezultat += datVrij;

		// Broj racuna
		String bor = "12345";
		medjurezultat += bor;

		// Sifra poslovnog prostora
		String opp = "blag001";
		medjurezultat += opp;

		String onu = "11245";
		medjurezultat += onu;

		// Cijena racuna
		String uir = "1245.56";
		medjurezultat += uir;

		Exception eBKS = null;
		Exception ePKCS = null;
		KeyStore keyStore = null;

		try {
			keyStore = openBKSKeystore(c.getFilesDir() + "/key.bks", pwd);
		} catch (KeyStoreException e) {
			eBKS = e;
		} catch (NoSuchAlgorithmException e) {
			eBKS = e;
		} catch (CertificateException e) {
			eBKS = e;
		} catch (IOException e) {
			eBKS = e;
		}

		if (eBKS != null) {
			eBKS.printStackTrace();

			try {
				keyStore = openPKCS12Keystore(c.getFilesDir() + "/key.bks", pwd);
			} catch (KeyStoreException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (CertificateException e) {
				ePKCS = e;
				e.printStackTrace();
			} catch (IOException e) {
				ePKCS = e;
				e.printStackTrace();
			}
		}

		/*
		 * Ako se keystore nije uspio otvoriti ni kao BKS ni kao PKCS12, baca se
		 * iznimka.
		 */
		if (keyStore == null || (eBKS != null && ePKCS != null)) {
			throw new ZKIException("Gre\ufffdka kod otvaranja KeyStore!", eBKS);
		}

		byte[] potpisano = null;

		/*
		 * Potpisivanje medjurezultata; od potpisa se zatim racuna MD5.
		 */
		try {
			Key privatni = null;

			/*
			 * Kljuc se, ovisno o tipu aplikacije, trazi pod aliasom "FISKAL 1"
			 * ili pod fiksnim aliasom.
			 */
			if (keyStore.getType().equals("PKCS12")) {
				// Here any app type except 2 scans aliases, whereas izracunajZastitniKod scans
				// only for type 1.
				if (Application.getAppConfig().getAppType() != 2) {
					for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
						String alias = enumeration.nextElement();

						if ("FISKAL 1".equalsIgnoreCase(alias)) {
							privatni = keyStore.getKey(alias, pwd.toCharArray());

							// Uzima se prvi.
							break;
						}
					}

				} else {
					privatni = keyStore.getKey("le-bc3fe321-1d4b-44b8-9c38-16fd34292504", pwd.toCharArray());
				}
			} else {
				if (Application.getAppConfig().getAppType() != 2) {
					for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
						String alias = enumeration.nextElement();

						if ("FISKAL 1".equalsIgnoreCase(alias)) {
							privatni = keyStore.getKey(alias, "password".toCharArray());

							// Uzima se prvi.
							break;
						}
					}

				} else {
					privatni = keyStore.getKey("le-bc3fe321-1d4b-44b8-9c38-16fd34292504", "password".toCharArray());
				}
			}

			Signature biljeznik = Signature.getInstance("SHA1withRSA");

			biljeznik.initSign((PrivateKey) privatni);
			biljeznik.update(medjurezultat.getBytes());
			potpisano = biljeznik.sign();
		} catch (Exception e) {
			throw new ZKIException("Gre\ufffdka kod generiranja ZKI!", e);
		}

		// Racunanje MD5 za potpisano.
		String s = null;

		if ((potpisano != null) && (potpisano.length > 0)) {
			s = new String(Hex.encodeHex(DigestUtils.md5(potpisano)));

			System.out.println("Dobiveni 32-znamenkasti za\ufffdtitni kod je: " + s);
		} else {
			// Unlike izracunajZastitniKod, this returns error text instead of null.
			s = "gre\ufffdka!";
		}

		return s;
	}

	/**
	 * Metoda koja za zadanu putanju i zaporku otvara keyStore u BKS formatu.
	 * 
	 * @param filename
	 *            Putanja do datoteke.
	 * @param pwd
	 *            Zaporka za otvaranje.
	 * @return Otvoreni keyStore.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore openBKSKeystore(String filename, String pwd) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// A missing file throws IOException, which in the callers triggers the PKCS12 attempt.
		KeyStore keyStore = KeyStore.getInstance("BKS");
		FileInputStream file_inputstream = new FileInputStream(filename);
		try {
			keyStore.load(file_inputstream, pwd.toCharArray());
		} finally {
			file_inputstream.close();
		}

		return keyStore;
	}

	/**
	 * Metoda koja za zadanu putanju i zaporku otvara keyStore u PKCS12
	 * formatu.
	 * 
	 * @param filename
	 *            Putanja do datoteke.
	 * @param pwd
	 *            Zaporka za otvaranje.
	 * @return Otvoreni keyStore.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore openPKCS12Keystore(String filename, String pwd) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream file_inputstream = new FileInputStream(filename);
		try {
			keyStore.load(file_inputstream, pwd.toCharArray());
		} finally {
			file_inputstream.close();
		}

		return keyStore;
	}
}
