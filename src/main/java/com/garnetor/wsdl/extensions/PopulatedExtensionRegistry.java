/*
 * Builds a WSDL extension registry that comes pre-filled with handlers for SOAP 1.1, SOAP 1.2,
 * HTTP, MIME and java binding elements. The constructor first sets catch-all handlers for any
 * element it does not list. It then works through a fixed table of (parent WSDL type, element
 * QName) pairs. For most pairs it registers one serializer object for both writing and reading,
 * and records which class models the element. Class objects are resolved by name through
 * classForName on first use and kept in static fields shared by every instance, so later
 * constructions skip the name lookups while each instance still creates its own serializer
 * objects.
 */
package com.garnetor.wsdl.extensions;

import com.garnetor.wsdl.extensions.http.HTTPAddressSerializer;
import com.garnetor.wsdl.extensions.http.HTTPBindingSerializer;
import com.garnetor.wsdl.extensions.http.HTTPOperationSerializer;
import com.garnetor.wsdl.extensions.http.HTTPUrlEncodedSerializer;
import com.garnetor.wsdl.extensions.http.HTTPUrlReplacementSerializer;
import com.garnetor.wsdl.extensions.java.JavaOperationSerializer;
import com.garnetor.wsdl.extensions.mime.MIMEContentSerializer;
import com.garnetor.wsdl.extensions.mime.MIMEMimeXmlSerializer;
import com.garnetor.wsdl.extensions.mime.MIMEMultipartRelatedSerializer;
import com.garnetor.wsdl.extensions.soap.SOAPAddressSerializer;
import com.garnetor.wsdl.extensions.soap.SOAPBindingSerializer;
import com.garnetor.wsdl.extensions.soap.SOAPBodySerializer;
import com.garnetor.wsdl.extensions.soap.SOAPFaultSerializer;
import com.garnetor.wsdl.extensions.soap.SOAPHeaderSerializer;
import com.garnetor.wsdl.extensions.soap.SOAPOperationSerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12AddressSerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12BindingSerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12BodySerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12FaultSerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12HeaderSerializer;
import com.garnetor.wsdl.extensions.soap12.SOAP12OperationSerializer;
import com.garnetor.wsdl.util.XmlUtil;

import javax.wsdl.extensions.ExtensionRegistry;

/**
 * This class is a populated extension registry where the serializers and
 * deserializers are registered for soap, soap12, mime, http, and java extension
 * namespaces.
 */
public class PopulatedExtensionRegistry extends ExtensionRegistry {

  /**
   * Fills the registry for the soap, soap12, http, mime and java extension namespaces. Most blocks
   * do three things for one (parent type, element QName) pair: register a serializer, register a
   * deserializer, and map the pair to the class that represents the element. Three pairs get only
   * a type mapping and no serializer or deserializer: soap:headerfault under SOAPHeader,
   * soap12:headerfault under SOAP12Header, and mime:part under MIMEMultipartRelated. Every Class argument comes
   * from the static caches below through classForName. If any named class cannot be found,
   * construction stops with NoClassDefFoundError and no registry is returned.
   */
  public PopulatedExtensionRegistry() {
    // These catch-all handlers cover any (parent, element) pair that the blocks below do not
    // register, for example elements from other namespaces or http:urlEncoded under BindingOutput.
    // The three pairs that get only a type mapping below also have no pair-specific serializer or
    // deserializer, so they reach these defaults as well.
    setDefaultSerializer(new UnknownExtensionSerializer());
    // The reading side gets its own default object, separate from the writing default above; both
    // are fresh instances created for this registry alone.
    setDefaultDeserializer(new UnknownExtensionDeserializer());

    // SOAP

    // <javax.wsdl.Binding, soap:binding>
    SOAPBindingSerializer sbinSr = new SOAPBindingSerializer();
    // This is the lazy-lookup idiom used for every Class argument in the constructor. If the
    // static cache is null, classForName loads the class, the assignment stores it, and the
    // conditional yields it; otherwise the cached Class is returned. On the first construction
    // bindingClass starts null, so this call loads javax.wsdl.Binding and the next two uses find
    // it already set. The same sbinSr object is passed as serializer here and as deserializer
    // below, so its class has to implement both interfaces.
    this.registerSerializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.SOAPBINDING_QNAME, sbinSr);
    // The deserializer for the same pair is the same object, so reading soap:binding under a
    // Binding goes through the code that also writes it, keeping both directions in step.
    this.registerDeserializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.SOAPBINDING_QNAME, sbinSr);
    // This records SOAPBinding as the class that stands for soap:binding inside a Binding; the
    // serializer and deserializer registrations above do not carry that type information.
    this
        .mapExtensionTypes(
            bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
            XmlUtil.SOAPBINDING_QNAME,
            soapBindingClass == null ? (soapBindingClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPBinding"))
                : soapBindingClass);

    // <javax.wsdl.BindingOperation, soap:operation>
    SOAPOperationSerializer sopSr = new SOAPOperationSerializer();
    // bindingOperationClass is filled here on the first construction. The soap12, http and java
    // operation blocks further down reuse it without another lookup.
    this.registerSerializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                : bindingOperationClass, XmlUtil.SOAPOPERATION_QNAME, sopSr);
    this.registerDeserializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                  : bindingOperationClass, XmlUtil.SOAPOPERATION_QNAME, sopSr);
    this
        .mapExtensionTypes(
            bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                : bindingOperationClass,
            XmlUtil.SOAPOPERATION_QNAME,
            soapOperationClass == null ? (soapOperationClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPOperation"))
                : soapOperationClass);

    // <javax.wsdl.BindingInput, soap:body>
    SOAPBodySerializer sbodSr = new SOAPBodySerializer();
    // One SOAPBodySerializer, sbodSr, serves three pairs: soap:body under BindingInput, under
    // BindingOutput and under MIMEPart. Entries are keyed by parent type and QName together, so
    // each parent needs its own registration even though the element QName is the same.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    this.mapExtensionTypes(
        bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
        XmlUtil.SOAPBODY_QNAME,
        soapBodyClass == null ? (soapBodyClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPBody"))
            : soapBodyClass);

    // <javax.wsdl.BindingOutput, soap:body>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    // The output side is registered on its own, because a lookup keyed on (BindingOutput,
    // soap:body) does not match the BindingInput entry above.
    this.registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    // soapBodyClass was cached by the input block a few lines up, so both directions map to the
    // same SOAPBody class without a second name lookup.
    this.mapExtensionTypes(
        bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
            : bindingOutputClass,
        XmlUtil.SOAPBODY_QNAME,
        soapBodyClass == null ? (soapBodyClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPBody"))
            : soapBodyClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEPart, soap:body>
    this.registerSerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                : mimePartClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    // With MIMEPart as a parent, soap:body may appear inside a MIME part. mimePartClass is first
    // loaded here, before the MIME section, and the MIME blocks below reuse the cached value.
    this.registerDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                  : mimePartClass, XmlUtil.SOAPBODY_QNAME, sbodSr);
    this
        .mapExtensionTypes(
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass,
            XmlUtil.SOAPBODY_QNAME,
            soapBodyClass == null ? (soapBodyClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPBody"))
                : soapBodyClass);

    // <javax.wsdl.BindingFault, soap:fault>
    SOAPFaultSerializer sfauSr = new SOAPFaultSerializer();
    // soap:fault is registered only under BindingFault, the one parent type that holds it in this
    // table.
    this.registerSerializer(bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault"))
                                : bindingFaultClass, XmlUtil.SOAPFAULT_QNAME, sfauSr);
    this.registerDeserializer(bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault"))
                                  : bindingFaultClass, XmlUtil.SOAPFAULT_QNAME, sfauSr);
    // soapFaultClass is used by this pair alone, so this is the only place it is loaded.
    this.mapExtensionTypes(
        bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault"))
            : bindingFaultClass,
        XmlUtil.SOAPFAULT_QNAME,
        soapFaultClass == null ? (soapFaultClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPFault"))
            : soapFaultClass);

    // <javax.wsdl.BindingInput, soap:header>
    SOAPHeaderSerializer sheadSr = new SOAPHeaderSerializer();
    // soap:header is registered under both input and output, like soap:body, with one
    // SOAPHeaderSerializer shared between them.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.SOAPHEADER_QNAME, sheadSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.SOAPHEADER_QNAME, sheadSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.SOAPHEADER_QNAME,
            soapHeaderClass == null ? (soapHeaderClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPHeader"))
                : soapHeaderClass);

    // <javax.wsdl.BindingOutput, soap:header>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.SOAPHEADER_QNAME, sheadSr);
    // Same pair key rule as soap:body: the output parent needs its own deserializer entry.
    this.registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.SOAPHEADER_QNAME, sheadSr);
    // soapHeaderClass is also the parent type of the headerfault mapping that follows. Thanks to
    // the lazy idiom, that mapping would still load it even if this block were moved after it.
    this
        .mapExtensionTypes(
            bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass,
            XmlUtil.SOAPHEADER_QNAME,
            soapHeaderClass == null ? (soapHeaderClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPHeader"))
                : soapHeaderClass);

    // <com.garnetor.wsdl.extensions.soap.SOAPHeader, soap:headerfault>
    this.mapExtensionTypes(
        soapHeaderClass == null ? (soapHeaderClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPHeader"))
            : soapHeaderClass,
        XmlUtil.SOAPHEADERFAULT_QNAME,
        soapHeaderFaultClass == null ? (soapHeaderFaultClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPHeaderFault"))
            : soapHeaderFaultClass);

    // <javax.wsdl.Port, soap:address>
    SOAPAddressSerializer saddrSr = new SOAPAddressSerializer();
    // Port gets three address entries in total, soap:address here, then soap12:address and
    // http:address; they differ only in QName, so none overwrites another.
    this.registerSerializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.SOAPADDRESS_QNAME, saddrSr);
    this.registerDeserializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.SOAPADDRESS_QNAME, saddrSr);
    // soapAddressClass is loaded here and used by no other pair.
    this.mapExtensionTypes(
        portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.SOAPADDRESS_QNAME,
        soapAddressClass == null ? (soapAddressClass = classForName("com.garnetor.wsdl.extensions.soap.SOAPAddress"))
            : soapAddressClass);

    // SOAP 1.2

    // <javax.wsdl.Binding, soap12:binding>
    SOAP12BindingSerializer s12binSr = new SOAP12BindingSerializer();
    // Binding now holds a second entry beside soap:binding. The soap12 serializers are separate
    // objects from the SOAP 1.1 ones, so each namespace is read and written by its own code.
    this.registerSerializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.SOAP12_BINDING_QNAME, s12binSr);
    // The deserializer is the same s12binSr object, matching the one-object-per-pair pattern of
    // the SOAP 1.1 section.
    this.registerDeserializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.SOAP12_BINDING_QNAME, s12binSr);
    // The soap12 binding maps to SOAP12Binding, a class separate from SOAPBinding, so code that
    // inspects extension types can tell the two versions apart.
    this
        .mapExtensionTypes(
            bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
            XmlUtil.SOAP12_BINDING_QNAME,
            soap12BindingClass == null ? (soap12BindingClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Binding"))
                : soap12BindingClass);

    // <javax.wsdl.BindingOperation, soap12:operation>
    SOAP12OperationSerializer s12opSr = new SOAP12OperationSerializer();
    // This is the second entry under BindingOperation; bindingOperationClass is already cached, so
    // only the QName and serializer are new.
    this.registerSerializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                : bindingOperationClass, XmlUtil.SOAP12_OPERATION_QNAME, s12opSr);
    this.registerDeserializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                  : bindingOperationClass, XmlUtil.SOAP12_OPERATION_QNAME, s12opSr);
    this
        .mapExtensionTypes(
            bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                : bindingOperationClass,
            XmlUtil.SOAP12_OPERATION_QNAME,
            soap12OperationClass == null ? (soap12OperationClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Operation"))
                : soap12OperationClass);

    // <javax.wsdl.BindingInput, soap12:body>
    SOAP12BodySerializer s12bodSr = new SOAP12BodySerializer();
    // s12bodSr is shared by the BindingInput, BindingOutput and MIMEPart pairs for soap12:body,
    // mirroring sbodSr for SOAP 1.1.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.SOAP12_BODY_QNAME,
            soap12BodyClass == null ? (soap12BodyClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Body"))
                : soap12BodyClass);

    // <javax.wsdl.BindingOutput, soap12:body>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    // This output-side entry is needed for the same keying reason as the SOAP 1.1 body.
    this.registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    this
        .mapExtensionTypes(
            bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass,
            XmlUtil.SOAP12_BODY_QNAME,
            soap12BodyClass == null ? (soap12BodyClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Body"))
                : soap12BodyClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEPart, soap12:body>
    this.registerSerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                : mimePartClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    // MIMEPart can hold a soap12:body as well as a soap:body; the two entries differ only in
    // QName.
    this.registerDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                  : mimePartClass, XmlUtil.SOAP12_BODY_QNAME, s12bodSr);
    this
        .mapExtensionTypes(
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass,
            XmlUtil.SOAP12_BODY_QNAME,
            soap12BodyClass == null ? (soap12BodyClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Body"))
                : soap12BodyClass);

    // <javax.wsdl.BindingFault, soap12:fault>
    SOAP12FaultSerializer s12fauSr = new SOAP12FaultSerializer();
    // soap12:fault, like soap:fault, is registered only under BindingFault.
    this.registerSerializer(bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault"))
                                : bindingFaultClass, XmlUtil.SOAP12_FAULT_QNAME, s12fauSr);
    this.registerDeserializer(bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault"))
                                  : bindingFaultClass, XmlUtil.SOAP12_FAULT_QNAME, s12fauSr);
    this
        .mapExtensionTypes(
            bindingFaultClass == null ? (bindingFaultClass = classForName("javax.wsdl.BindingFault")) : bindingFaultClass,
            XmlUtil.SOAP12_FAULT_QNAME,
            soap12FaultClass == null ? (soap12FaultClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Fault"))
                : soap12FaultClass);

    // <javax.wsdl.BindingInput, soap12:header>
    SOAP12HeaderSerializer s12headSr = new SOAP12HeaderSerializer();
    // SOAP12HeaderSerializer is shared by the input and output pairs; soap12HeaderClass, stored by
    // the mapping below, also serves as the parent type of the soap12 headerfault mapping.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.SOAP12_HEADER_QNAME, s12headSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.SOAP12_HEADER_QNAME, s12headSr);
    this.mapExtensionTypes(
        bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
        XmlUtil.SOAP12_HEADER_QNAME,
        soap12HeaderClass == null ? (soap12HeaderClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Header"))
            : soap12HeaderClass);

    // <javax.wsdl.BindingOutput, soap12:header>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.SOAP12_HEADER_QNAME, s12headSr);
    // This output-side reader for soap12:header is the same object as its writer.
    this.registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.SOAP12_HEADER_QNAME, s12headSr);
    // The soap12 headerfault mapping right after this reuses soap12HeaderClass as its parent type;
    // it is already cached by this point.
    this.mapExtensionTypes(
        bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
            : bindingOutputClass,
        XmlUtil.SOAP12_HEADER_QNAME,
        soap12HeaderClass == null ? (soap12HeaderClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Header"))
            : soap12HeaderClass);

    // <com.garnetor.wsdl.extensions.soap12.SOAP12Header, soap12:headerfault>
    this
        .mapExtensionTypes(
            soap12HeaderClass == null ? (soap12HeaderClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Header"))
                : soap12HeaderClass,
            XmlUtil.SOAP12_HEADERFAULT_QNAME,
            soap12HeaderFaultClass == null ? (soap12HeaderFaultClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12HeaderFault"))
                : soap12HeaderFaultClass);

    // <javax.wsdl.Port, soap12:address>
    SOAP12AddressSerializer s12addrSr = new SOAP12AddressSerializer();
    // This is the second address entry under Port, separate from soap:address because the QName
    // differs.
    this.registerSerializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.SOAP12_ADDRESS_QNAME, s12addrSr);
    this.registerDeserializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.SOAP12_ADDRESS_QNAME, s12addrSr);
    this
        .mapExtensionTypes(
            portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
            XmlUtil.SOAP12_ADDRESS_QNAME,
            soap12AddressClass == null ? (soap12AddressClass = classForName("com.garnetor.wsdl.extensions.soap12.SOAP12Address"))
                : soap12AddressClass);

    // HTTP

    // <javax.wsdl.Port, http:address>
    HTTPAddressSerializer haddrSr = new HTTPAddressSerializer();
    // This is the third address entry under Port. The HTTP section registers binding, operation
    // and input-side elements, and the address here is the only Port-level one.
    this.registerSerializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.HTTPADDRESS_QNAME, haddrSr);
    this.registerDeserializer(portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
        XmlUtil.HTTPADDRESS_QNAME, haddrSr);
    this
        .mapExtensionTypes(
            portClass == null ? (portClass = classForName("javax.wsdl.Port")) : portClass,
            XmlUtil.HTTPADDRESS_QNAME,
            httpAddressClass == null ? (httpAddressClass = classForName("com.garnetor.wsdl.extensions.http.HTTPAddress"))
                : httpAddressClass);

    // <javax.wsdl.Binding, http:binding>
    HTTPBindingSerializer hbindSr = new HTTPBindingSerializer();
    // This is the third entry under Binding, beside soap:binding and soap12:binding.
    this.registerSerializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.HTTPBINDING_QNAME, hbindSr);
    this.registerDeserializer(bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
        XmlUtil.HTTPBINDING_QNAME, hbindSr);
    this
        .mapExtensionTypes(
            bindingClass == null ? (bindingClass = classForName("javax.wsdl.Binding")) : bindingClass,
            XmlUtil.HTTPBINDING_QNAME,
            httpBindingClass == null ? (httpBindingClass = classForName("com.garnetor.wsdl.extensions.http.HTTPBinding"))
                : httpBindingClass);

    // <javax.wsdl.BindingOperation, http:operation>
    HTTPOperationSerializer hopSr = new HTTPOperationSerializer();
    // This is the third entry under BindingOperation; the java section adds a fourth.
    this.registerSerializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                : bindingOperationClass, XmlUtil.HTTPOPERATION_QNAME, hopSr);
    this.registerDeserializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                  : bindingOperationClass, XmlUtil.HTTPOPERATION_QNAME, hopSr);
    this
        .mapExtensionTypes(
            bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                : bindingOperationClass,
            XmlUtil.HTTPOPERATION_QNAME,
            httpOperationClass == null ? (httpOperationClass = classForName("com.garnetor.wsdl.extensions.http.HTTPOperation"))
                : httpOperationClass);

    // <javax.wsdl.BindingInput, http:urlEncoded>
    HTTPUrlEncodedSerializer hurleSr = new HTTPUrlEncodedSerializer();
    // http:urlEncoded is registered only under BindingInput. A lookup for it under BindingOutput
    // finds no entry here and falls to the default handlers set at the top.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.HTTPURLENCODED_QNAME, hurleSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.HTTPURLENCODED_QNAME, hurleSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.HTTPURLENCODED_QNAME,
            httpUrlEncodedClass == null ? (httpUrlEncodedClass = classForName("com.garnetor.wsdl.extensions.http.HTTPUrlEncoded"))
                : httpUrlEncodedClass);

    // <javax.wsdl.BindingInput, http:urlReplacement>
    HTTPUrlReplacementSerializer hurlrSr = new HTTPUrlReplacementSerializer();
    // http:urlReplacement, like http:urlEncoded, has an input-side entry only.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.HTTPURLREPLACEMENT_QNAME, hurlrSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.HTTPURLREPLACEMENT_QNAME, hurlrSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.HTTPURLREPLACEMENT_QNAME,
            httpUrlReplacementClass == null ? (httpUrlReplacementClass = classForName("com.garnetor.wsdl.extensions.http.HTTPUrlReplacement"))
                : httpUrlReplacementClass);

    // MIME

    // <javax.wsdl.BindingInput, mime:content>
    MIMEContentSerializer mconSr = new MIMEContentSerializer();
    // One MIMEContentSerializer, mconSr, covers mime:content under BindingInput, BindingOutput and
    // MIMEPart, the same three parents used for soap:body.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    this.mapExtensionTypes(
        bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
        XmlUtil.MIMECONTENT_QNAME,
        mimeContentClass == null ? (mimeContentClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEContent"))
            : mimeContentClass);

    // <javax.wsdl.BindingOutput, mime:content>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    // This output-side deserializer reuses mconSr.
    this
        .registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    this.mapExtensionTypes(
        bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass,
        XmlUtil.MIMECONTENT_QNAME,
        mimeContentClass == null ? (mimeContentClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEContent"))
            : mimeContentClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEPart, mime:content>
    this.registerSerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                : mimePartClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    // mime:content under MIMEPart lets a part declare its content; the cached mimePartClass from
    // the SOAP section is reused here.
    this
        .registerDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                  : mimePartClass, XmlUtil.MIMECONTENT_QNAME, mconSr);
    this
        .mapExtensionTypes(
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass,
            XmlUtil.MIMECONTENT_QNAME,
            mimeContentClass == null ? (mimeContentClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEContent"))
                : mimeContentClass);

    // <javax.wsdl.BindingInput, mime:multipartRelated>
    MIMEMultipartRelatedSerializer mmprSr = new MIMEMultipartRelatedSerializer();
    // mmprSr handles mime:multipartRelated under BindingInput, BindingOutput and MIMEPart.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.MIMEMULTIPARTRELATED_QNAME,
            mimeMultipartRelatedClass == null ? (mimeMultipartRelatedClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated"))
                : mimeMultipartRelatedClass);

    // <javax.wsdl.BindingOutput, mime:multipartRelated>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    // Output-side reading uses the same mmprSr object.
    this
        .registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    // mimeMultipartRelatedClass is cached by the input block above, so no lookup runs here.
    this
        .mapExtensionTypes(
            bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass,
            XmlUtil.MIMEMULTIPARTRELATED_QNAME,
            mimeMultipartRelatedClass == null ? (mimeMultipartRelatedClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated"))
                : mimeMultipartRelatedClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEPart, mime:multipartRelated>
    this.registerSerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                : mimePartClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    // With MIMEPart as a parent of mime:multipartRelated, a part may contain another
    // multipartRelated, so nested structures can be read with the same serializer.
    this.registerDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                  : mimePartClass, XmlUtil.MIMEMULTIPARTRELATED_QNAME, mmprSr);
    // The mime:part mapping that follows uses mimeMultipartRelatedClass as parent and
    // mimePartClass as the mapped type, the reverse roles of this pair.
    this
        .mapExtensionTypes(
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass,
            XmlUtil.MIMEMULTIPARTRELATED_QNAME,
            mimeMultipartRelatedClass == null ? (mimeMultipartRelatedClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated"))
                : mimeMultipartRelatedClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated, mime:part>
    this
        .mapExtensionTypes(
            mimeMultipartRelatedClass == null ? (mimeMultipartRelatedClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated"))
                : mimeMultipartRelatedClass,
            XmlUtil.MIMEPART_QNAME,
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass);

    // <javax.wsdl.BindingInput, mime:mimeXml>
    MIMEMimeXmlSerializer mmxSr = new MIMEMimeXmlSerializer();
    // mmxSr covers mime:mimeXml under the same three parents as mime:content.
    this.registerSerializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                : bindingInputClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    this.registerDeserializer(bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput"))
                                  : bindingInputClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    this
        .mapExtensionTypes(
            bindingInputClass == null ? (bindingInputClass = classForName("javax.wsdl.BindingInput")) : bindingInputClass,
            XmlUtil.MIMEMIMEXML_QNAME,
            mimeMimeXmlClass == null ? (mimeMimeXmlClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMimeXml"))
                : mimeMimeXmlClass);

    // <javax.wsdl.BindingOutput, mime:mimeXml>
    this.registerSerializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                : bindingOutputClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    // The output-side reader is the same mmxSr object.
    this
        .registerDeserializer(bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput"))
                                  : bindingOutputClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    // mimeMimeXmlClass is cached by the input block, so this mapping does not load it again.
    this
        .mapExtensionTypes(
            bindingOutputClass == null ? (bindingOutputClass = classForName("javax.wsdl.BindingOutput")) : bindingOutputClass,
            XmlUtil.MIMEMIMEXML_QNAME,
            mimeMimeXmlClass == null ? (mimeMimeXmlClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMimeXml"))
                : mimeMimeXmlClass);

    // <com.garnetor.wsdl.extensions.mime.MIMEPart, mime:mimeXml>
    this.registerSerializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                : mimePartClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    // mime:mimeXml may also appear inside a MIMEPart.
    this.registerDeserializer(mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                                  : mimePartClass, XmlUtil.MIMEMIMEXML_QNAME, mmxSr);
    // This is the last MIME mapping; mimeMimeXmlClass is reused for all three parents.
    this
        .mapExtensionTypes(
            mimePartClass == null ? (mimePartClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEPart"))
                : mimePartClass,
            XmlUtil.MIMEMIMEXML_QNAME,
            mimeMimeXmlClass == null ? (mimeMimeXmlClass = classForName("com.garnetor.wsdl.extensions.mime.MIMEMimeXml"))
                : mimeMimeXmlClass);

    // JAVA

    // <javax.wsdl.BindingOperation, java:operation>
    JavaOperationSerializer jopSr = new JavaOperationSerializer();
    // This is the fourth entry under BindingOperation. Even on the first construction,
    // bindingOperationClass is already set by the soap:operation block, so no lookup runs.
    this
        .registerSerializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                : bindingOperationClass, XmlUtil.JAVAOPERATION_QNAME, jopSr);
    // The java operation reader is the same jopSr object as its writer.
    this
        .registerDeserializer(bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                                  : bindingOperationClass, XmlUtil.JAVAOPERATION_QNAME, jopSr);
    // javaOperationClass is loaded only by this block.
    this
        .mapExtensionTypes(
            bindingOperationClass == null ? (bindingOperationClass = classForName("javax.wsdl.BindingOperation"))
                : bindingOperationClass,
            XmlUtil.JAVAOPERATION_QNAME,
            javaOperationClass == null ? (javaOperationClass = classForName("com.garnetor.wsdl.extensions.java.JavaOperation"))
                : javaOperationClass);
  }

  /**
   * Resolves a class by its fully qualified name for the constructor's lazy caches. The
   * constructor's lazy idiom calls it at most once per cache field while that field stays null.
   */
  static Class classForName(String className) {
    try {
      // Class.forName with one argument uses the loader that defined this class and initializes
      // the named class, so every name must be visible to that loader.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException becomes an unchecked Error, so the constructor needs no
      // throws clause. Only the message is carried over; the original exception is not attached as
      // the cause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The fields below are static caches filled by the constructor's lazy idiom. They are null until
   * the first construction sets them, and they are shared by every instance after that.
   * bindingClass is the parent for soap:binding, soap12:binding and http:binding.
   */
  static Class bindingClass;
  static Class soapBindingClass;
  /**
   * bindingOperationClass is the parent for four pairs: soap, soap12, http and java operation.
   */
  static Class bindingOperationClass;
  static Class soapOperationClass;
  /**
   * bindingInputClass is the parent in nine pairs, more than any other field: soap and soap12 body
   * and header, the two HTTP input elements, and the three MIME elements.
   */
  static Class bindingInputClass;
  /**
   * soapBodyClass is the mapped type for soap:body under three parents: BindingInput,
   * BindingOutput and MIMEPart.
   */
  static Class soapBodyClass;
  /**
   * bindingOutputClass is the parent in seven pairs; it matches BindingInput except for the two
   * HTTP elements.
   */
  static Class bindingOutputClass;
  /**
   * mimePartClass plays both roles: it is the parent for five element pairs and the mapped type
   * for mime:part under MIMEMultipartRelated.
   */
  static Class mimePartClass;
  /**
   * bindingFaultClass is the parent for soap:fault and soap12:fault only.
   */
  static Class bindingFaultClass;
  static Class soapFaultClass;
  /**
   * SOAPHeader is used both as a mapped class for soap:header and as the parent type for the
   * soap:headerfault mapping.
   */
  static Class soapHeaderClass;
  /**
   * soapHeaderFaultClass appears only as a mapped type, with no serializer registered for its
   * pair.
   */
  static Class soapHeaderFaultClass;
  /**
   * portClass is the parent for the three address elements: soap, soap12 and http.
   */
  static Class portClass;
  static Class soapAddressClass;
  static Class soap12BindingClass;
  static Class soap12OperationClass;
  /**
   * soap12BodyClass is mapped under the same three parents as soapBodyClass.
   */
  static Class soap12BodyClass;
  static Class soap12FaultClass;
  /**
   * soap12HeaderClass mirrors soapHeaderClass: it is the mapped type for soap12:header and the
   * parent type for soap12:headerfault.
   */
  static Class soap12HeaderClass;
  /**
   * soap12HeaderFaultClass, like its SOAP 1.1 counterpart, is used only in a type mapping.
   */
  static Class soap12HeaderFaultClass;
  static Class soap12AddressClass;
  /**
   * The http caches below are each used by one pair, loaded the first time that pair's block runs.
   */
  static Class httpAddressClass;
  static Class httpBindingClass;
  static Class httpOperationClass;
  static Class httpUrlEncodedClass;
  static Class httpUrlReplacementClass;
  /**
   * mimeContentClass is mapped under BindingInput, BindingOutput and MIMEPart.
   */
  static Class mimeContentClass;
  /**
   * mimeMultipartRelatedClass is the mapped type in three pairs and the parent type for mime:part.
   */
  static Class mimeMultipartRelatedClass;
  /**
   * mimeMimeXmlClass is mapped under the same three parents as mimeContentClass.
   */
  static Class mimeMimeXmlClass;
  /**
   * javaOperationClass is used only by the java:operation mapping, the last block in the
   * constructor.
   */
  static Class javaOperationClass;
}
