/*
 * Copies the code, reason, role, node, subcodes and detail content of a SoapFaultException into a
 * Fault. Any other throwable is only logged and leaves the fault as it was.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;
import com.garnetor.xml.Tokenizer2Writer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Fault;

public class SoapFaultSerializer implements FaultSerializer {

	private static final Category log =
		Category.getCategory("com.garnetor.wasp.serialization.SoapFaultSerializer");

	/**
	* Fills the fault from a SoapFaultException; any other throwable is only logged.
	*
	* @see FaultSerializer
	*/
	public void serializeFault(Fault fault, Throwable throwable) {
		// A throwable that is not a SoapFaultException sets no field on the fault, so the caller
		// keeps whatever the Fault already held.
		if (!(throwable instanceof SoapFaultException)) {
			log.error("", throwable);
		} else {
			SoapFaultException sfe = (SoapFaultException) throwable;
			fault.setFaultCode(sfe.getFaultCode());
			fault.setFaultReason(sfe.getFaultReason());
			fault.setFaultRole(sfe.getFaultRole());
			fault.setFaultNode(sfe.getFaultNode());
			List subcodes = sfe.getFaultSubcodes();
			// Subcodes are added in list order, and each element is cast to QName.
			Iterator it = subcodes.iterator();
			while ( it.hasNext() ) {
				fault.addFaultSubcode((QName) it.next());
			}
			try {
				Tokenizer faultTokenizer = sfe.getDetailTokenizer();
				if ( faultTokenizer != null ) {
					TokenWriter tokenWriter = fault.getDetailTokenWriter();
					// Moves the detail tokenizer to its first token before Tokenizer2Writer copies
					// from it into the fault's detail writer.
					faultTokenizer.next();
					Tokenizer2Writer.copy(faultTokenizer, tokenWriter);
				}
			} catch (IOException e) {
				log.error(e);
			} catch (TokenizerException e) {
				log.error(e);
			}
		}
	}

}
