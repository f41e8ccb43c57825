/*
 * Checks the licence gate from outside. AuthorityProxy rejects a licence string, finds no licences
 * in an empty folder and returns an unchanging 40-hex-digit id. OPCipher throws OPException when
 * it is initialised from empty licence and certificate files.
 */
package com.pellevel.jdbc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellevel.OPException;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check stays in force; the stand-in refuses every licence. */
public class LicenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void authorityProxy() {
		AuthorizedInfo info = new AuthorizedInfo();
		info.setUser("op");
		// A negative result from check is the refusal; this minimal XML is enough to reach it.
		assertTrue(AuthorityProxy.check("<license/>", info) < 0);
		assertEquals(0, AuthorityProxy.loadLicense(folder.getRoot().getPath()).length);
		String id = AuthorityProxy.getUniqueId();
		assertTrue(id.matches("[0-9a-f]{40}"));
		// The id must not change between calls, so it can identify the machine repeatedly.
		assertEquals(id, AuthorityProxy.getUniqueId());
	}

	@Test(expected = OPException.class)
	public void cipherIsRefusedAtInit() throws Exception {
		File license = folder.newFile("op.xml");
		new FileOutputStream(license).close();
		// An empty op.cer is created beside op.xml, and init is still expected to throw
		// OPException.
		new FileOutputStream(folder.newFile("op.cer")).close();
		new OPCipher(license.toURI().toURL()).init(OPCipher.ENCRYPT_MODE, "project", "secret");
	}
}
