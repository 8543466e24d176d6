/*
 * STAND-IN: this is not the real time stamp server, which can't be had here. It stands in for it so
 * that ZaTSAApi and the programs can run: it speaks the API's wire format on 127.0.0.1 and does the
 * real work with Bouncy Castle's TSP (RSA and SM2 keys with self-signed TSA certificates made at
 * start). It does not use the project's classes.
 *
 * Start: java tsastub.TsaServerStub [port], 13559 by default; it writes tsa_rsa.crt and
 * tsa_sm2.crt (DER) into its working directory.
 */
package tsastub;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.CollectionStore;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TsaServerStub implements Runnable {

	// error codes, the values of the API's ConstTSAErr table
	static final int MALFORMED = 0x0400A004;
	static final int INVALID_ITEM = 0x0400A005;
	static final int INVALID_SIGNATURE = 0x0400A006;
	static final int INVALID_ALG = 0x0400A007;
	static final int INVALID_REQUEST = 0x0400A008;
	static final int DIGEST_MISMATCH = 0x0400A009;
	static final int NO_TIME_SOURCE = 0x0400A00C;
	static final int NO_CERT = 0x0400A00D;
	static final int INVALID_HANDLE = 0x0400A00E;

	static final Provider BC = new BouncyCastleProvider();
	static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

	/** An error code for the reply. */
	static class Refusal extends Exception {
		final int code;

		Refusal(int code) {
			this.code = code;
		}
	}

	final KeyPair rsaKeys;
	final KeyPair sm2Keys;
	public final X509CertificateHolder rsaCert;
	public final X509CertificateHolder sm2Cert;
	final ServerSocket server;
	final AtomicLong handles = new AtomicLong();
	final Set<Long> open = ConcurrentHashMap.newKeySet();
	final AtomicLong serials = new AtomicLong();

	public TsaServerStub(int port) throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		rsaKeys = rsa.generateKeyPair();
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
		ec.initialize(new ECGenParameterSpec("sm2p256v1"));
		sm2Keys = ec.generateKeyPair();
		rsaCert = certificate("RSA", rsaKeys, "SHA256withRSA");
		sm2Cert = certificate("SM2", sm2Keys, "SM3withSM2");
		// room for as many connections at once as one client opens (ConnectCount, up to 1000)
		server = new ServerSocket(port, 1024, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	static X509CertificateHolder certificate(String name, KeyPair keys, String sigAlg) throws Exception {
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Stand-in TSA " + name)
				.addRDN(BCStyle.O, "Stand-in TSA").addRDN(BCStyle.L, "Beijing").addRDN(BCStyle.C, "CN")
				.addRDN(BCStyle.E, "tsa@localhost").build();
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				new Date(now - 86400000L), new Date(now + 3650 * 86400000L), subject, keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(keys.getPrivate()));
	}

	/** Accepts connections until the server socket is closed, each served on a thread of its own. */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/** Answers request after request until the client closes the connection. */
	void serve(Socket s) {
		try (Socket socket = s; ASN1InputStream in = new ASN1InputStream(socket.getInputStream())) {
			OutputStream out = socket.getOutputStream();
			ASN1Primitive request;
			while ((request = in.readObject()) != null) {
				out.write(reply(request));
				out.flush();
			}
		} catch (IOException e) {
			// the connection ends
		}
	}

	/** SEQUENCE { INTEGER errCode, what the call returns } for SEQUENCE { INTEGER code, SEQUENCE args }. */
	byte[] reply(ASN1Primitive request) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(request);
			ASN1Encodable[] result = call((int) integer(seq, 0), ASN1Sequence.getInstance(seq.getObjectAt(1)));
			v.add(new ASN1Integer(0));
			v.addAll(result);
		} catch (Refusal e) {
			v.add(new ASN1Integer(e.code));
		} catch (Exception e) {
			v.add(new ASN1Integer(MALFORMED));
		}
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	ASN1Encodable[] call(int code, ASN1Sequence a) throws Exception {
		switch (code) {
		case 2: {
			long handle = handles.incrementAndGet();
			open.add(handle);
			return new ASN1Encodable[] { new ASN1Integer(handle) };
		}
		case 3:
			if (!open.remove(integer(a, 0))) {
				throw new Refusal(INVALID_HANDLE);
			}
			return new ASN1Encodable[0];
		case 4: // handle, data, reqType, ext, hashAlg
			return octets(request(octets(a, 1), false, (int) integer(a, 4), integer(a, 2) == 1, a.getObjectAt(3)).getEncoded());
		case 5: // handle, request, signAlg
			return octets(respond(new TimeStampRequest(octets(a, 1)), (int) integer(a, 2)));
		case 9: { // handle, data, [inDataType,] reqType, ext, hashAlg, signAlg
			int k = a.size() - 6;
			long inDataType = k == 1 ? integer(a, 2) : 0;
			TimeStampRequest request = request(octets(a, 1), inDataType == 1, (int) integer(a, 4 + k),
					integer(a, 2 + k) == 1, a.getObjectAt(3 + k));
			return octets(respond(request, (int) integer(a, 5 + k)));
		}
		case 6: // handle, response, hashAlg, signAlg, cert or NULL, digest or NULL
			verify(token(octets(a, 1)), (int) integer(a, 2), (int) integer(a, 3), optional(a, 4), optional(a, 5));
			return new ASN1Encodable[0];
		case 7: {
			TimeStampToken token = token(octets(a, 1));
			return octets(rdn(signerCert(token), BCStyle.CN), text(time(token.getTimeStampInfo().getGenTime())));
		}
		case 8:
			return octets(detail(token(octets(a, 1)), (int) integer(a, 2)));
		case 10: { // local (1) or none given (0): the clock of this machine; no other source here
			long type = integer(a, 1);
			if (type != 0 && type != 1) {
				throw new Refusal(NO_TIME_SOURCE);
			}
			return octets(text(time(new Date())));
		}
		case 11:
			return octets(text(time(new Date())));
		case 12: { // handle, id, type: 1 the SM2 certificate, 0 the certificate with the id as serial number
			BigInteger serial = new BigInteger(1, octets(a, 1));
			if (integer(a, 2) == 1) {
				return octets(sm2Cert.getEncoded());
			}
			for (X509CertificateHolder cert : new X509CertificateHolder[] { rsaCert, sm2Cert }) {
				if (cert.getSerialNumber().equals(serial)) {
					return octets(cert.getEncoded());
				}
			}
			throw new Refusal(NO_CERT);
		}
		case 13:
			return octets(text("1:SM3,2:SHA-1,4:SHA-256"));
		default:
			throw new Refusal(INVALID_REQUEST);
		}
	}

	static ASN1ObjectIdentifier hashOid(int hashAlg) throws Refusal {
		switch (hashAlg) {
		case 1:
			return GMObjectIdentifiers.sm3;
		case 2:
			return OIWObjectIdentifiers.idSHA1;
		case 4:
			return NISTObjectIdentifiers.id_sha256;
		default:
			throw new Refusal(INVALID_ALG);
		}
	}

	/** A TimeStampReq for the data, or for the digest that the data is when digested. */
	static TimeStampRequest request(byte[] data, boolean digested, int hashAlg, boolean certReq, ASN1Encodable ext)
			throws Exception {
		ASN1ObjectIdentifier oid = hashOid(hashAlg);
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(certReq);
		if (ext instanceof ASN1OctetString && ((ASN1OctetString) ext).getOctets().length > 0) {
			Extensions extensions = Extensions.getInstance(((ASN1OctetString) ext).getOctets());
			for (ASN1ObjectIdentifier id : extensions.getExtensionOIDs()) {
				Extension e = extensions.getExtension(id);
				gen.addExtension(id, e.isCritical(), e.getParsedValue());
			}
		}
		return gen.generate(oid, digested ? data : MessageDigest.getInstance(oid.getId(), BC).digest(data));
	}

	/** A granted TimeStampResp signed with the key of signAlg. */
	byte[] respond(TimeStampRequest request, int signAlg) throws Exception {
		String name = signAlg == 65538 ? "SHA1withRSA" : signAlg == 65540 ? "SHA256withRSA"
				: signAlg == 131585 ? "SM3withSM2" : null;
		if (name == null) {
			throw new Refusal(INVALID_ALG);
		}
		boolean sm2 = signAlg == 131585;
		X509CertificateHolder cert = sm2 ? sm2Cert : rsaCert;
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
						.build(name, (sm2 ? sm2Keys : rsaKeys).getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				POLICY);
		gen.setAccuracySeconds(1);
		gen.addCertificates(new CollectionStore<>(List.of(cert)));
		try {
			return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
					.generateGrantedResponse(request, BigInteger.valueOf(serials.incrementAndGet()), new Date())
					.getEncoded();
		} catch (TSPException e) {
			throw new Refusal(INVALID_REQUEST);
		}
	}

	/** The signature holds under cert (else this server's certificate for signAlg) and, with a digest, stamps it. */
	void verify(TimeStampToken token, int hashAlg, int signAlg, byte[] cert, byte[] digest) throws Exception {
		ASN1ObjectIdentifier oid = hashOid(hashAlg);
		X509CertificateHolder signer = cert != null ? new X509CertificateHolder(cert)
				: signAlg == 131585 ? sm2Cert : signAlg == 65538 || signAlg == 65540 ? rsaCert : null;
		if (signer == null) {
			throw new Refusal(INVALID_ALG);
		}
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer));
		} catch (TSPException e) {
			throw new Refusal(INVALID_SIGNATURE);
		}
		TimeStampTokenInfo info = token.getTimeStampInfo();
		if (digest != null && (!info.getMessageImprintAlgOID().equals(oid)
				|| !Arrays.equals(info.getMessageImprintDigest(), digest))) {
			throw new Refusal(DIGEST_MISMATCH);
		}
	}

	byte[] detail(TimeStampToken token, int item) throws Exception {
		TimeStampTokenInfo info = token.getTimeStampInfo();
		X509CertificateHolder cert = signerCert(token);
		switch (item) {
		case 1:
			return text(time(info.getGenTime()));
		case 2:
			return rdn(cert, BCStyle.CN);
		case 3:
			return info.getMessageImprintDigest();
		case 4:
			return cert.getEncoded();
		case 5:
			return new DERSequence(cert.toASN1Structure()).getEncoded(ASN1Encoding.DER);
		case 6:
			return text("LOCAL");
		case 7:
			return text(info.getGenTimeAccuracy().getSeconds() + "s");
		case 8:
			return text(token.getCertificates().getMatches(null).isEmpty() ? "0" : "1");
		case 9:
			return rdn(cert, BCStyle.C);
		case 10:
			return rdn(cert, BCStyle.O);
		case 11:
			return rdn(cert, BCStyle.L);
		case 12:
			return rdn(cert, BCStyle.E);
		default:
			throw new Refusal(INVALID_ITEM);
		}
	}

	/** The token of a TimeStampResp, or the bare token. */
	static TimeStampToken token(byte[] data) throws Exception {
		try {
			TimeStampToken token = new TimeStampResponse(data).getTimeStampToken();
			if (token != null) {
				return token;
			}
		} catch (Exception e) {
			// not a response
		}
		return new TimeStampToken(new CMSSignedData(data));
	}

	/** The certificate the token names as its signer: one it carries, else one of this server's. */
	X509CertificateHolder signerCert(TimeStampToken token) throws Refusal {
		List<X509CertificateHolder> certs = new ArrayList<>(token.getCertificates().getMatches(null));
		certs.add(rsaCert);
		certs.add(sm2Cert);
		for (X509CertificateHolder cert : certs) {
			if (token.getSID().match(cert)) {
				return cert;
			}
		}
		throw new Refusal(NO_CERT);
	}

	static byte[] rdn(X509CertificateHolder cert, ASN1ObjectIdentifier type) {
		return text(IETFUtils.valueToString(cert.getSubject().getRDNs(type)[0].getFirst().getValue()));
	}

	static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static long integer(ASN1Sequence a, int i) {
		return ASN1Integer.getInstance(a.getObjectAt(i)).getValue().longValue();
	}

	static byte[] octets(ASN1Sequence a, int i) {
		return ASN1OctetString.getInstance(a.getObjectAt(i)).getOctets();
	}

	static byte[] optional(ASN1Sequence a, int i) {
		return a.getObjectAt(i) instanceof ASN1OctetString ? octets(a, i) : null;
	}

	static ASN1Encodable[] octets(byte[]... items) {
		ASN1Encodable[] result = new ASN1Encodable[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = new DEROctetString(items[i]);
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		TsaServerStub stub = new TsaServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 13559);
		Files.write(Paths.get("tsa_rsa.crt"), stub.rsaCert.getEncoded());
		Files.write(Paths.get("tsa_sm2.crt"), stub.sm2Cert.getEncoded());
		System.out.println("stand-in time stamp server listening on 127.0.0.1:" + stub.getPort());
		stub.run();
	}
}
