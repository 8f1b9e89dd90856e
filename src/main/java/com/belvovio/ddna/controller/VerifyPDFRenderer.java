/*
 * Builds a multi-page PDF verification report from a QDigitSign result. Android layout templates
 * are inflated, filled with signature, timestamp and certificate data, and stacked in a vertical
 * LinearLayout that stands for one page. Before each block is added, copyIfCanAddView measures it,
 * and when it would overflow, the page is drawn into the shared PdfDocument and a fresh layout
 * takes over. Section numbers come from the paragraphs list, which methods push to and pop from
 * around their output. While signatures render, parsedCerts and currentTimestamps gather entries
 * so later sections and cross-references can number them; render must run first because it sets
 * the inflater.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.DateTimeUtils;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.OIDS;
import com.belvovio.ddna.controller.verifiers.extensions.SignatureUtils;
import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;
import com.belvovio.ddna.controller.verifiers.nodes.AccuracyNode;
import com.belvovio.ddna.controller.verifiers.nodes.CounterSignerNode;
import com.belvovio.ddna.controller.verifiers.nodes.QDigitSign;
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode;
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp;
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.spongycastle.asn1.x500.style.BCStyle;

/**
 * Class for PDF document creation
 */
public class VerifyPDFRenderer {


    /**
     * Page size in PostScript points, the unit PdfDocument page sizes use. PDFPADDING applies on
     * every side, so the content width used throughout is A4WIDTH - 2 * PDFPADDING, which is 555.
     */
    private static final int A4WIDTH = 595;
    private static final int A4HEIGHT = 841;
    private static final int PDFPADDING = 20;
    /**
     * Assigned in render rather than in the constructor, so every helper that inflates a template
     * relies on render having been called first.
     */
    private LayoutInflater inflater;
    private View templateView;
    /**
     * Maps a raw text-node value to display text. getStringIfValueExists applies it only to values
     * that are present in the map.
     */
    private interface Formatter {
        String format(String value);
    }
    /**
     * Splits a hex serial into byte pairs: ".{2}" matches each pair, "$0 " appends a space after
     * it, and trim drops the trailing space. For example "0A1B2C" becomes "0A 1B 2C". With an odd
     * length the last character stands alone, so "ABC" gives "AB C".
     */
    private Formatter serialFormatter = new Formatter() {
        @Override
        public String format(String v) {
            v = v.replaceAll(".{2}", "$0 ");
            return v.trim();
        }
    };

    // cache certificates parsed so far
    private LinkedHashMap<String, XMLNode> parsedCerts = new LinkedHashMap<>();

    private Activity ctx = null;
    private String origFilename = null;
    private String filedigest = null;
    /**
     * Page number handed to PdfDocument.PageInfo, bumped after each finished page. Like document,
     * it is never reset, so a second render call keeps appending pages to the same document.
     */
    private int pageNumber = 1;
    private PdfDocument document = new PdfDocument();

    /**
     * Timestamps queued for the current file's timestamps section, in the order met: TimeStamp
     * nodes from the node list and each signature's own signatureTimeStamp. Its size right after
     * adding also gives a signature's timestamp reference number.
     */
    private List<TimeStamp> currentTimestamps = new ArrayList<>();

    /**
     * Labels indexed like the boolean array from X509Certificate.getKeyUsage, whose positions
     * follow the KeyUsage bit order from digitalSignature at 0 to decipherOnly at 8. The nine
     * strings must stay in that order for renderCertificate to print the right names.
     */
    private String[] keyUsages;

    /**
     * Only stores the inputs and loads the key usage labels from resources; nothing is inflated or
     * drawn until render is called.
     */
    public VerifyPDFRenderer(Activity ctx, String origFilename, String filedigest) {
        this.ctx = ctx;
        this.origFilename = origFilename;
        this.filedigest = filedigest;

        keyUsages = new String[]{  //9
                ctx.getString(R.string.usage_digital_signature),
                ctx.getString(R.string.usage_non_repudiation),
                ctx.getString(R.string.usage_key_encipherment),
                ctx.getString(R.string.usage_data_encipherment),
                ctx.getString(R.string.usage_key_agreement),
                ctx.getString(R.string.usage_key_cert_sign),
                ctx.getString(R.string.usage_crl_sign),
                ctx.getString(R.string.usage_encipher_only),
                ctx.getString(R.string.usage_decipher_only)
        };
    }

    /**
     * Render a QDigitalSign instance into a PdfDocument
     * @return
     *      A PdfDocument instance
     * @param qDigitSign
     */
    public PdfDocument render(QDigitSign qDigitSign) throws ParseException {
        // Every template inflated below depends on this inflater. A fresh page layout is then
        // created and filled until a block no longer fits.
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = createPdfPageLayout();
        // paragraphs is the numbering path shared by all helpers. It starts as [1], the first
        // file's number; helpers push a level before their output and pop it afterward, so between
        // files it holds just the file number.
        List<Integer> paragraphs = new ArrayList<>(1);
        paragraphs.add(1);


        //Recupero le firme riscontrate dall'xml
        layout = renderHeader(layout);
        // Each map value is one signed file's nodes in order. After each file, the last number is
        // bumped so the next file is 2, 3 and so on, and parsedCerts is cleared so certificate
        // numbering restarts for every file.
        for(List<XMLNode> nodes : qDigitSign.getOrderedMap().values()){
            layout = renderSummary(layout, nodes, paragraphs);
            layout = renderSubNodes(layout, nodes, paragraphs);
            incrementLastParagraph(paragraphs);
            this.parsedCerts.clear(); // dumps certificates of this signed file
        }
        // Pages are otherwise drawn only when a block overflows, so whatever sits on the current
        // layout is drawn here. The step is skipped when the layout holds nothing.
        if(((ViewGroup)layout).getChildCount() > 0){
            createNewPdfPage(layout);
        }
        // Returns the document with all finished pages; writing it out and closing it are left to
        // the caller.
        return this.getPDFDocument();
    }

    /**
     * Renderizza i vari countersigner e signature time stamp
     * @param layout       di partenza
     * @param nodes   nodi xml
     * @return renderizzato
     */
    private View renderSubNodes(View layout, List<XMLNode> nodes, List<Integer> paragraphs) {
        // Cleared so timestamps queued for the previous file do not leak into this file's section.
        currentTimestamps.clear();
        // hasTS only sets the section offset in a signer's certificate cross-reference: 2 with
        // timestamps, 1 without. The timestamps section itself is rendered only when
        // currentTimestamps ends up non-empty.
        boolean hasTS = XMLNodeListUtils.getHasTimestamp(nodes);
        int signatureIndex = 1;
        boolean isFirstSigner = true;
        int sectionLevel = 2; // paragraph 2 for signatures, following sections count up from it
        // Every node that is not a TimeStamp is cast to SignatureNode, so the list must hold only
        // these two kinds. Indices run across signers and their countersigners: a signer with two
        // countersigners followed by another signer gives 1, 2, 3, 4.
        for(XMLNode node : nodes){
            if(node instanceof TimeStamp){
                currentTimestamps.add((TimeStamp)node);
            }
            else {
                SignatureNode signatureNode = (SignatureNode)node;
                // Only the first top-level signer passes true, so the signatures section header
                // appears once per file; countersigners always pass false.
                layout = renderSignatures(layout, signatureNode, paragraphs, sectionLevel, signatureIndex++, isFirstSigner, hasTS);
                if(signatureNode.countersigners != null && signatureNode.countersigners.size() > 0) {
                    for (XMLNode countersignerNode : signatureNode.countersigners) {
                        layout = renderSignatures(layout, (CounterSignerNode)countersignerNode, paragraphs, sectionLevel, signatureIndex++, false, hasTS);
                    }
                }
                isFirstSigner = false;
            }
        }
        // Timestamps are flushed once, after all signatures, in one section that bumps the
        // level: signatures 2, timestamps 3, then certificates 4.
        if(currentTimestamps.size() > 0){
            sectionLevel++;
            layout = renderTimestamps(layout, currentTimestamps, paragraphs, sectionLevel);
            currentTimestamps.clear();
        }

        // renderSignature and renderTimestamp fill parsedCerts, so this lists every signer and
        // timestamp certificate met above. Signer certificates come first because timestamps
        // render afterward. The level is 3 without a timestamps section and 4 with one.
        if(parsedCerts.size() > 0) {
            layout = renderCertificates(layout, paragraphs, sectionLevel + 1);
        }
        return layout;
    }

    /**
     * Renderizza il nodo xml, formattandolo in HTML per l'inserimento nel pdf.
     * @param layout       di partenza
     * @param node    nodi xml
     * @param paragraphs  paragraph numbers
     * @param nLevel       numero di paragrafo della sezione firme
     * @return renderizzato
     */
    private View renderSignatures(View layout, SignatureNode node, List<Integer> paragraphs, int nLevel, int index, boolean isFirstSigner, boolean hasTS) {
        // Pushes the section level, giving [file, 2]. This is the path printed in the header and
        // the base on which renderSignature pushes the signature index.
        paragraphs.add(nLevel);
        if(isFirstSigner){
            //set template
            View signPDFSummary = inflater.inflate(R.layout.verify_pdf_template_sign_header, null, false);
            TextView label = signPDFSummary.findViewById(R.id.sign_label);
            // The template text holds a placeholder filled with the section path, for example
            // "1.2" for the first file.
            String signSummaryLabel = String.format(Locale.getDefault(), label.getText().toString(), renderParagraphs(paragraphs));
            label.setText(signSummaryLabel);
            layout = copyIfCanAddView(layout, signPDFSummary);
        }

        layout = renderSignature(layout, node, paragraphs, index, hasTS);
        // Pops the section level so paragraphs is back to [file] before the next signature.
        removeLastParagraph(paragraphs);
        return layout;
    }

    /**
     * Joins the path with dots, then removes the trailing dot: [1, 2, 3] gives "1.2.3", and an
     * empty list gives "".
     */
    private String renderParagraphs(List<Integer> paragraphs){
        StringBuilder s = new StringBuilder();
        for(Integer i : paragraphs){
           s.append(i).append('.');
        }
        if(s.length() > 0){
            s.deleteCharAt(s.length() - 1);
        }
        return s.toString();
    }

    /**
     * Advances the deepest level in place, for example [1, 2] to [1, 3]; does nothing on an empty
     * list.
     */
    private void incrementLastParagraph(List<Integer> paragraphs){
        if(paragraphs.size() > 0)
            paragraphs.set(paragraphs.size() - 1, paragraphs.get(paragraphs.size() - 1) + 1);
    }

    /**
     * Pops the deepest level; on an empty list it does nothing instead of throwing.
     */
    private void removeLastParagraph(List<Integer> paragraphs){
        if(paragraphs.size() > 0)
            paragraphs.remove(paragraphs.size() - 1);
    }

    /**
     * Render page header
     * @param layout
     * @return
     */
    private View renderHeader(View layout) {
        // The header is added with copyToView and no fit check, since it is the first block on the
        // first page. Its description gets the original filename plus the current date and time,
        // formatted with the configured patterns and time zone.
        View signPDFRoot = inflater.inflate(R.layout.verify_pdf_template_header, null, false);
        TextView pdfDesc = signPDFRoot.findViewById(R.id.pdf_description);
        if(pdfDesc!=null){
            Date today = new Date();
            pdfDesc.setText(fromHtml(String.format(
                    ctx.getString(R.string.pdf_description),
                    this.origFilename,
                    formatDate(today),
                    formatTime(today)
            )));
        }
        // Fixes the description width to the content width so its text wraps inside the page.
        pdfDesc.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
        copyToView(layout, signPDFRoot);
        return layout;
    }


    /**
     * Render signatures summary.
     * @param layout     layout di partenza
     * @param nodes   nodi xml del file firmato
     * @param paragraphs   paragraph numbers
     * @return riassunto renderizzato
     */
    private View renderSummary(View layout, List<XMLNode> nodes, List<Integer> paragraphs) {

        //set summary template
        View signPDFSummary = inflater.inflate(R.layout.verify_pdf_template_summary_header, null, false);
        // The filename and filetype come from the first node, so the list must not be empty. The
        // file label prints the path before the name, for example "1 name.ext".
        XMLNode parentNode = nodes.get(0);
        String filename = FileUtils.getFileNameAndExtensionOnly(parentNode.filename);
        //imposto il nome del file firmato
        TextView label = signPDFSummary.findViewById(R.id.summary_file_label);
        label.setText(String.format("%s %s", renderParagraphs(paragraphs), filename));
        //imposto la descrizione relativa al file firmato
        TextView summaryFileDesc = signPDFSummary.findViewById(R.id.summary_file_description);
        summaryFileDesc.setText(fromHtml(String.format(summaryFileDesc.getText().toString(), filename, parentNode.filetype)));
        //imposto il titolo del summary firme
        TextView summaryLabel = signPDFSummary.findViewById(R.id.summary_2_label);
        String summaryLabelText = String.format(Locale.getDefault(), summaryLabel.getText().toString(), renderParagraphs(paragraphs));
        summaryLabel.setText(summaryLabelText);

        // The summary header, table and footer each pass a fit check. The table can also be split
        // across pages row by row through tryToAppendTableRow.
        layout = copyIfCanAddView(layout, signPDFSummary);
        View templateSummary = inflater.inflate(R.layout.verify_pdf_template_summary_table, null, false);
        LinearLayout pdfSummaryTable = templateSummary.findViewById(R.id.summary_table);
        // Passing null makes renderSummaryRows start its own numbering at [1], so table rows count
        // 1, 2, ... regardless of the file's number.
        layout = renderSummaryRows(layout, pdfSummaryTable, nodes, null);
        View signPDFSummaryFooter = inflater.inflate(R.layout.verify_pdf_template_summary_footer, null, false);
        layout = copyIfCanAddView(layout, signPDFSummaryFooter);
        return layout;
    }

    /**
     * Each node gets one row, and a signature's timestamp row and its countersigners go one level
     * deeper. For example, A with a timestamp and B with one countersigner C give "1 - A", "1.1 -
     * timestamp name", "2 - B", "2.1 - C".
     */
    private View renderSummaryRows(View layout, LinearLayout summaryTable, List<XMLNode> nodes, List<Integer> paragraphs) {

        if(paragraphs == null) {
            paragraphs = new ArrayList<>(1);
            paragraphs.add(1);
        }

        for(XMLNode node : nodes){
            LinearLayout rowView = renderSummaryRow(node, paragraphs);
            layout = tryToAppendTableRow(layout, rowView, summaryTable);
            if(node.isSignatureNode){
                SignatureNode signatureNode = (SignatureNode)node;
                if(signatureNode.signatureTimeStamp != null){
                    // The pushed level is popped right after the row is built, so the timestamp
                    // shares its parent's position and the parent's counter is unchanged.
                    paragraphs.add(1); // adds 1 because we start counting from 1!
                    LinearLayout timestampSummaryRowView = renderSummaryRow(signatureNode.signatureTimeStamp, paragraphs);
                    removeLastParagraph(paragraphs); // removes 1
                    layout = tryToAppendTableRow(layout, timestampSummaryRowView, summaryTable);
                }
                if(signatureNode.countersigners != null && !signatureNode.countersigners.isEmpty()) {
                    paragraphs.add(1); // adds 1 because we start counting from 1!
                    // The recursive call pops the level pushed here before it returns, so no pop
                    // follows on this side.
                    layout = renderSummaryRows(layout, summaryTable, signatureNode.countersigners, paragraphs);
                }
            }
            // Moves to the next sibling's number at this depth.
            incrementLastParagraph(paragraphs);
        }

        // The header row is child 0, so the table is placed only when it holds at least one data
        // row. copyToView detaches it first, so if a recursive call has already placed the table,
        // it is removed and appended again.
        if(summaryTable.getChildCount() > 1) { // se la tabella contiene almeno 2 elementi (intestazione + 1 riga)
            summaryTable.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
            layout = copyIfCanAddView(layout, summaryTable);
        }
        // Pops the level this call started with: the [1] created above for the top call, or the
        // level the caller pushed for countersigners.
        removeLastParagraph(paragraphs); // removes 1
        return layout;
    }

    /**
     * Adds the row tentatively and measures. On overflow, the rows gathered so far are placed and
     * drawn as a page, and the row is retried on a fresh page behind the table's header row, so
     * the same table object continues on the new page.
     */
    private View tryToAppendTableRow(View layout, LinearLayout rowView, LinearLayout summaryTable){
        summaryTable.addView(rowView);
        // Measures the table including the new row, since the table itself is not yet a child of
        // layout.
        if(canAddView(layout, summaryTable)==false){
            // rollback, remove last view because it would not fit the page
            summaryTable.removeView(rowView);
            //then copy the summary table to the pdf layout
            summaryTable.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;
            copyToView(layout, summaryTable);
            // then create a new page
            createNewPdfPage(layout);
            layout = createPdfPageLayout();

            // get the first child view of the summary: that's the table header
            LinearLayout tableHeader = (LinearLayout)summaryTable.getChildAt(0);
            // The header view is kept from child 0 before clearing and added back, so the
            // continuation page repeats the column headings.
            summaryTable.removeAllViews(); // then remove all views from table view
            // and add the header and then the current row (which originally had been cut out)
            summaryTable.addView(tableHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Retried through the same method, so the row faces the same fit check on the new
            // page.
            layout = tryToAppendTableRow(layout, rowView, summaryTable);
        }
        return layout;
    }

    private LinearLayout renderSummaryRow(XMLNode node, List<Integer> paragraphs) {
        // Four columns with zero width and weights 37, 13, 37 and 13, so LinearLayout splits the
        // row width in those proportions: name, kind, issuer, status.
        LinearLayout layout = new LinearLayout(ctx);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setBackground(ContextCompat.getDrawable(ctx, R.drawable.pdf_tablerow));
        layout.setPadding(5,5,5,5);
        //Recuperiamo le info del firmatario
        String signatoryName = XMLNodeListUtils.getSubjectFullName(node);
        // Falls back to the subject name read from the certificate when the node gives none. An
        // encoding error is only logged, leaving the name as it was.
        try {
            if(signatoryName==null || signatoryName.isEmpty()){
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(node.certificate);
                signatoryName = cryptokiCertificate.getSubjectName();
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        String certificateIssuerOrg = XMLNodeListUtils.getIssuerFullName(node);

        TextView text = new TextView(ctx);
        text.setPadding(0, 5, 5, 5);
        text.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 37f));
        text.setTextAppearance(ctx, R.style.PdfText);
        // The row number comes from the summary's own path, for example "1.1 - name".
        text.setText(String.format(Locale.getDefault(), "%s - %s",  renderParagraphs(paragraphs), signatoryName));
        layout.addView(text);

        text = new TextView(ctx);
        text.setPadding(0, 5, 5, 5);
        text.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 13f));
        text.setTextAppearance(ctx, R.style.PdfText);
        text.setGravity(Gravity.LEFT);
        // isSignatureNode picks the label; any other node is labelled as a timestamp.
        text.setText(node.isSignatureNode ? ctx.getString(R.string.sign):ctx.getString(R.string.timestamp));
        layout.addView(text);

        text = new TextView(ctx);
        text.setPadding(0, 5, 5, 5);
        text.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 37f));
        text.setTextAppearance(ctx, R.style.PdfText);
        text.setGravity(Gravity.LEFT);
        text.setText(certificateIssuerOrg);
        layout.addView(text);

        text = new TextView(ctx);
        text.setPadding(0, 5, 5, 5);
        text.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 13f));
        text.setTextAppearance(ctx, R.style.PdfText);
        text.setGravity(Gravity.LEFT);
        // Starts from the node's "status" text, and later checks override it. An incomplete
        // validation shows KO, and any HTTP status other than 200 shows a connection error, which
        // wins because it is checked last.
        String status = node.textnodes.get("status");
        if(!XMLNodeListUtils.isCompleteStatusValid(node)){
            status = ctx.getString(R.string.KO);
        }
        int httpStatus = XMLNodeListUtils.getVolHttpStatusCode(node);
        if(httpStatus!=200){
            status = ctx.getString(R.string.connection_error);
        }
        text.setText(status);
        layout.addView(text);
        return layout;
    }

    /**
     * Renders one signature or countersignature block. It arrives with [file, 2] and pushes the
     * index, giving [file, 2, index], and it queues the signature's timestamp for the timestamps
     * section.
     */
    private View renderSignature(View layout, SignatureNode signature, List<Integer> paragraphs, int nLevel, boolean hasTS) {
        paragraphs.add(nLevel);
        // cache the certificate by serial for the certificates section
        String serialForSearch = getStringIfValueExists(signature.textnodes, "serial", null);
        if(!parsedCerts.containsKey(serialForSearch))
            parsedCerts.put(serialForSearch, signature);

        //template sign detail
        View signPDFSignDetail = inflater.inflate(R.layout.verify_pdf_template_sign_row, null, false);

        //Recuperiamo le info del firmatario
        String signatoryName = getSubjectFullName(signature, false);
        // If the subject fields give no name, the name is read from the certificate; an encoding
        // error is only logged.
        try {
            if(signatoryName==null || signatoryName.isEmpty()){
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(signature.certificate);
                signatoryName = cryptokiCertificate.getSubjectName();
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        // visualizzo il nome del certificato
        TextView signDetail = signPDFSignDetail.findViewById(R.id.sign_detail);
        String signDetailText = signDetail.getText().toString();
        signDetail.setText(String.format(Locale.getDefault(), signDetailText, renderParagraphs(paragraphs), nLevel, signatoryName));

        String signatorySubjectName = getSubjectFullName(signature, false);
        try {
            if (signatorySubjectName == null || signatorySubjectName.isEmpty()) {
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(signature.certificate);
                signatorySubjectName = cryptokiCertificate.getSubjectName();
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // visualizzo dettagli firmatario in funzione delle info inserite nel certificato
        TextView signDescription = signPDFSignDetail.findViewById(R.id.sign_description);
        String signDescriptionText = signDescription.getText().toString();
        String signingTime = signature.signedAttributes.get("signingTime");
        // getOrNa turns a missing SER into the not-available text, which the contains check
        // detects to read SERIALNUMBER from the certificate instead. The country below follows the
        // same pattern with C.
        String signerSerialNumber = this.getOrNa(signature.subject.get("SER"));
        if (signerSerialNumber.contains(ctx.getString(R.string.not_available))) {
            try {
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(signature.certificate);
                signerSerialNumber = cryptokiCertificate.getSubjectValue(BCStyle.SERIALNUMBER);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
        String signerCountry = this.getOrNa(signature.subject.get("C"));
        if (signerCountry.contains(ctx.getString(R.string.not_available))) {
            try {
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(signature.certificate);
                signerCountry = cryptokiCertificate.getSubjectValue(BCStyle.C);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
        // Without signingTime, the date and time show not available, and the last placeholder
        // receives the signature's own path instead of a certificate reference.
        if (signingTime != null) {
            Date signDate = SignatureUtils.extractDate(signingTime);
            // Temporarily points the path to the signer's certificate in a later section for the
            // cross-reference, then restores it. With timestamps present the offset is 2, otherwise
            // 1. For example, from section 2 with one timestamps section at 3, the reference goes
            // to section 4; a signer met before keeps its first entry there.
            int pLevel = paragraphs.get(1);
            paragraphs.set(1, pLevel + (hasTS ? 2 : 1));
            // The position is 1-based in parsedCerts insertion order. The serial was cached above,
            // and later entries are only appended, so the number stays correct when timestamps add
            // their certificates afterward. For example, a second distinct certificate gets 2.
            paragraphs.set(2, new ArrayList<>(parsedCerts.keySet()).indexOf(serialForSearch) + 1);
            signDescription.setText(fromHtml(String.format(Locale.getDefault(), signDescriptionText, signatorySubjectName, signerSerialNumber, signerCountry, formatDate(signDate), formatTime(signDate), renderParagraphs(paragraphs))));
            paragraphs.set(1, pLevel);
            // Restores [file, 2, index] so the pop at the end removes the right entry.
            paragraphs.set(2, nLevel);
        } else {
            signDescription.setText(fromHtml(String.format(Locale.getDefault(), signDescriptionText, signatorySubjectName, signerSerialNumber, signerCountry, ctx.getString(R.string.not_available), ctx.getString(R.string.not_available), renderParagraphs(paragraphs))));
        }
        // Fixes the width to the content width so the description wraps inside the page.
        signDescription.getLayoutParams().width = A4WIDTH - 2 * PDFPADDING;

        // visualizzo il messaggio di esito verifica firma/controfirma
        TextView signIntegrity = signPDFSignDetail.findViewById(R.id.sign_integrity);
        String signIntegrityText;
        // The block shows a valid or not valid message from the signature's integrity check.
        if (XMLNodeListUtils.getSignatureIsIntact(signature)) {
            signIntegrityText = ctx.getString(R.string.sign_valid);
        } else {
            signIntegrityText = ctx.getString(R.string.sign_not_valid);
        }
        signIntegrity.setText(fromHtml(signIntegrityText));

        // visualizzo data e orario della verifica della firma/controfirma
        TextView dateAndTime = signPDFSignDetail.findViewById(R.id.sign_date_and_time);
        String dateAndTimeText = dateAndTime.getText().toString();
        String verificationTimeString = signature.textnodes.get("verificationTime");
        // When verificationTime is absent, the template text is left as inflated.
        if (verificationTimeString != null) {
            Date verificationDate = SignatureUtils.extractDate(verificationTimeString);
            dateAndTime.setText(fromHtml(String.format(dateAndTimeText, formatDate(verificationDate), formatTime(verificationDate))));
        }

        // visualizzo i riferimenti delle deliberazioni agid/cnipa per firma
        TextView signDeliberation = signPDFSignDetail.findViewById(R.id.sign_deliberation);
        // "2" selects the agid 1472019 check alone. Any other non-null value except "-1" shows the
        // CNIPA result, which always adds a line, plus Determina 189 when it holds. "-1" leaves
        // the builder empty and hides the row, and null leaves the template text.
        if(signature.legalReference!=null && signature.legalReference.equals("2")) {
            if (XMLNodeListUtils.isDeterminaAgid1472019Compliant(signature)) {
                signDeliberation.setText(R.string.signature_compliant_with_agid_1472019);
            } else {
                signDeliberation.setText(R.string.signature_not_compliant_with_agid_1472019);
            }
        } else if(signature.legalReference!=null){
            StringBuilder deliberationsStringBuilder = new StringBuilder();
            if(!signature.legalReference.equalsIgnoreCase("-1")){
                //CONDITIONS FOR CNIPA
                if(XMLNodeListUtils.isCnipaCompliant(signature)){
                    deliberationsStringBuilder.append(ctx.getString(R.string.signature_compliant_with_cnipa_452009));
                } else {
                    deliberationsStringBuilder.append(ctx.getString(R.string.signature_not_compliant_with_cnipa_452009));
                }

                //VERIFY IF DETERMINA 189 MUST BE SHOWN
                if(XMLNodeListUtils.isDetermina189Compliant(signature)){
                    // A newline goes in only when text is already there, which here is always the
                    // CNIPA line.
                    if(deliberationsStringBuilder.length()>0){
                        deliberationsStringBuilder.append("\n");
                    }
                    deliberationsStringBuilder.append(ctx.getString(R.string.signature_compliant_with_determina189));
                }
            }

            if (deliberationsStringBuilder.length() > 0) {
                signDeliberation.setText(deliberationsStringBuilder.toString());
            } else {
                signDeliberation.setVisibility(View.GONE);
            }
        }

        // se presente, visualizzo il messaggio di marcatura temporale per firma
        if (signature.signatureTimeStamp != null) {
            // Queued so it appears in the timestamps section after all signatures. Its reference
            // is [file, 3, n], where n is the queue size after adding, that is, its position
            // there. For example, file 1's second queued timestamp gives "1.3.2".
            this.currentTimestamps.add(signature.signatureTimeStamp);
            TextView signTimestamp = signPDFSignDetail.findViewById(R.id.sign_timestamp);
            String signTimestampText = signTimestamp.getText().toString();
            int originalLevel = paragraphs.get(1);
            paragraphs.set(1, originalLevel + 1);
            paragraphs.set(2, this.currentTimestamps.size());
            signTimestamp.setText(fromHtml(String.format(Locale.getDefault(), signTimestampText, renderParagraphs(paragraphs))));
            // Only the level is restored; the third entry is dropped anyway by the pop below.
            paragraphs.set(1, originalLevel);
            signTimestamp.setVisibility(View.VISIBLE);
        }

        removeLastParagraph(paragraphs);

        // The block is placed only once fully filled, so its measured height covers every line set
        // above.
        return copyIfCanAddView(layout, signPDFSignDetail);
    }

    /**
     * Pushes the section level (3 from renderSubNodes), prints the header, renders each queued
     * timestamp with indices from 1, then pops. The list passed in is the field itself, which the
     * caller clears afterward.
     */
    private View renderTimestamps(View layout, List<TimeStamp> currentTimestamps, List<Integer> paragraphs, int nLevel) {
        View signPDFTimestamp = inflater.inflate(R.layout.verify_pdf_template_timestamp_header, null, false);

        paragraphs.add(nLevel);

        // set timestamp label
        TextView label = signPDFTimestamp.findViewById(R.id.timestamp_label);
        String labelText = label.getText().toString();
        label.setText(String.format(Locale.getDefault(), labelText, renderParagraphs(paragraphs)));

        layout = copyIfCanAddView(layout, signPDFTimestamp);

        int index = 1;
        for(TimeStamp ts : currentTimestamps){
            layout = renderTimestamp(layout, ts, paragraphs, index++);
        }

        paragraphs.remove(paragraphs.size()-1);
        return layout;
    }

    /**
     * Render XML timestamp detail into the specified layout
     * @param layout       layout di partenza
     * @param timestamp          nodo xml della marca temporale
     * @param paragraphs  paragraph numbers
     */
    private View renderTimestamp(View layout, TimeStamp timestamp, List<Integer> paragraphs, int nLevel) {

        View signPDFTimestamp = inflater.inflate(R.layout.verify_pdf_template_timestamp_row, null, false);
        // Path is [file, timestamps section, position in the section].
        paragraphs.add(nLevel);

        // cache the certificate by serial for the certificates section
        String serialForSearch = getStringIfValueExists(timestamp.textnodes, "serial", null);
        // Timestamps are cached after every signature in the file, so their certificate numbers
        // follow the signers'. A serial already cached keeps its first node.
        if(!parsedCerts.containsKey(serialForSearch))
            parsedCerts.put(serialForSearch, timestamp);

        // nome della marca temporale
        String tsName = getSubjectFullName(timestamp, false);
        try {
            if(tsName == null || tsName.isEmpty()){
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(timestamp.certificate);
                tsName = cryptokiCertificate.getSubjectName();
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // set timestamp name
        TextView label = signPDFTimestamp.findViewById(R.id.timestamp_label);
        String labelText = label.getText().toString();
        // The label gets the path, the position and the name, for example "1.3.2".
        label.setText(String.format(Locale.getDefault(), labelText, renderParagraphs(paragraphs), nLevel, tsName));

        String tsCA = getIssuerFullName(timestamp);
        // set timestamp details (serial, certificate authority, country)
        TextView details = signPDFTimestamp.findViewById(R.id.timestamp_details);
        String detailsText = details.getText().toString();
        // Fills the serial split into byte pairs, the issuer name from getIssuerFullName, and the
        // issuer country or not available.
        details.setText(fromHtml(String.format(Locale.getDefault(),
                detailsText,
                getStringIfValueExists(timestamp.textnodes, "timeStampSerial", serialFormatter),
                tsCA, this.getOrNa(timestamp.issuer.get("C")))));

        TextView algo = signPDFTimestamp.findViewById(R.id.timestamp_algorithm);
        String algoText = algo.getText().toString();
        algo.setText(fromHtml(String.format(
                Locale.getDefault(),
                algoText,
                getStringIfValueExists(timestamp.textnodes, "timeStampImprintAlgorithm",
                        new Formatter() {
                            @Override
                            public String format(String v) {
                                // Maps the algorithm OID through OIDS.getOID and uppercases it. An
                                // absent key yields "" without calling this formatter.
                                return OIDS.getOID(v).toUpperCase();
                            }
                        }))));

        TextView time = signPDFTimestamp.findViewById(R.id.timestamp_datetime);
        // Date and time are parsed separately from the same UTCTime value; when the key is absent,
        // the template text stays.
        if(timestamp.textnodes.containsKey("timeStampDate")){
            String tsDate = formatVerifyDate(new Pair<>("UTCTime", timestamp.textnodes.get("timeStampDate")));
            String tsTime = formatVerifyTime(new Pair<>("UTCTime", timestamp.textnodes.get("timeStampDate")));
            time.setText(fromHtml(String.format(time.getText().toString(), tsDate, tsTime)));
        }

        // reference to this timestamp's entry in the certificates section
        List<Integer> transformed = Arrays.asList(paragraphs.get(0), paragraphs.get(1) + 1, parsedCerts.size());
        TextView reference = signPDFTimestamp.findViewById(R.id.timestamp_reference);
        String referenceText = reference.getText().toString();
        reference.setText(String.format(Locale.getDefault(), referenceText, renderParagraphs(transformed)));

        String accuracyText = renderTimestampAccuracy(timestamp.accuracy);
        // The accuracy row is made visible only here. A node whose units are all zero still shows
        // it, with empty text.
        if (accuracyText != null) {
            TextView accuracy = signPDFTimestamp.findViewById(R.id.timestamp_accuracy);
            String accuracyT = accuracy.getText().toString();
            accuracy.setText(fromHtml(String.format(Locale.getDefault(), accuracyT, accuracyText)));
            accuracy.setVisibility(View.VISIBLE);
        }

        TextView verifiedOn = signPDFTimestamp.findViewById(R.id.timestamp_verified_on);
        String verifiedOnText = verifiedOn.getText().toString();
        String verificationTimeString = timestamp.textnodes.get("verificationTime");
        if (verificationTimeString != null) {
            Date verificationDate = SignatureUtils.extractDate(verificationTimeString);
            verifiedOn.setText(fromHtml(String.format(verifiedOnText,
                    formatDate(verificationDate), formatTime(verificationDate))));
        }

        //set agid/cnipa deliberations references
        TextView deliberation = signPDFTimestamp.findViewById(R.id.timestamp_deliberation);
        // "2" selects the agid 1472019 check. "0" or "1" selects CNIPA plus Determina 189. Any
        // other value, including null, leaves the template text, and unlike the signature block
        // the row is never hidden.
        if(timestamp.legalReference!=null && timestamp.legalReference.equals("2")) {
            if (XMLNodeListUtils.isDeterminaAgid1472019Compliant(timestamp)) {
                deliberation.setText(R.string.timestamp_compliant_with_agid_1472019);
            } else {
                deliberation.setText(R.string.timestamp_not_compliant_agid_1472019);
            }
        } else if(timestamp.legalReference!=null && (timestamp.legalReference.equals("0") || timestamp.legalReference.equals("1"))){
            StringBuilder deliberationsStringBuilder = new StringBuilder();
            //CONDITIONS FOR CNIPA
            if(XMLNodeListUtils.isCnipaCompliant(timestamp)){
                deliberationsStringBuilder.append(ctx.getString(R.string.timestamp_compliant_with_cnipa_452009));
            } else {
                deliberationsStringBuilder.append(ctx.getString(R.string.timestamp_not_compliant_with_cnipa_452009));
            }

            //VERIFY IF DETERMINA 189 MUST BE SHOWN
            if(XMLNodeListUtils.isDetermina189Compliant(timestamp)){
                if(deliberationsStringBuilder.length()>0){
                    deliberationsStringBuilder.append("\n");
                }
                deliberationsStringBuilder.append(ctx.getString(R.string.timestamp_compliant_with_determina189));
            }

            if (deliberationsStringBuilder.length() > 0) {
                deliberation.setText(deliberationsStringBuilder.toString());
            }
        }

        paragraphs.remove(paragraphs.size() - 1);

        return copyIfCanAddView(layout, signPDFTimestamp);
    }

    /**
     * Each unit (seconds, milliseconds, microseconds) uses its singular label at exactly 1, its
     * plural above 1, and is left out at 0 or below. Null is returned only for a missing node, so
     * all units at 0 give "". For example, seconds of 2 give "2 " plus the plural label.
     */
    private String renderTimestampAccuracy(AccuracyNode accuracy){
        StringBuilder builderTime = new StringBuilder();
        if(accuracy!=null){
            if(accuracy.getSeconds()==1){
                builderTime.append(accuracy.getSeconds());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_second));
            } else if(accuracy.getSeconds()>1){
                builderTime.append(accuracy.getSeconds());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_seconds));
            }

            if(accuracy.getMillis()==1){
                builderTime.append(accuracy.getMillis());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_millisecond));
            } else if(accuracy.getMillis()>1){
                builderTime.append(accuracy.getMillis());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_milliseconds));
            }

            if(accuracy.getMicros()==1){
                builderTime.append(accuracy.getMicros());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_microsecond));
            } else if(accuracy.getMicros()>1){
                builderTime.append(accuracy.getMicros());
                builderTime.append(" ");
                builderTime.append(ctx.getString(R.string.timestamp_accuracy_microseconds));
            }
        } else {
            return null;
        }
        return builderTime.toString();
    }


    /**
     * Render all PKI certificate entities found during nodes inspection
     * @param layout       Layout di partenza
     * @param paragraphs   paragraph numbers
     * @return
     */
    private View renderCertificates(View layout, List<Integer> paragraphs, int nLevel){
        //add cover header
        View pdfSignCerts = inflater.inflate(R.layout.verify_pdf_template_certificate_header, null, false);
        // Pushes the section level (3 or 4), so the header reads for example "1.4". Blocks are
        // then numbered from 1 in the same order that cross-references used.
        paragraphs.add(nLevel);
        TextView certificatesLabel = pdfSignCerts.findViewById(R.id.certificates_label);
        String label = certificatesLabel.getText().toString();
        certificatesLabel.setText(String.format(Locale.getDefault(), label, renderParagraphs(paragraphs)));
        layout = copyIfCanAddView(layout, pdfSignCerts);


        //get certs

        int i =1;
        // LinkedHashMap iterates in insertion order, which keeps these numbers equal to the
        // indices computed in renderSignature and renderTimestamp.
        for(String s : parsedCerts.keySet()){
            XMLNode node = parsedCerts.get(s);
            layout = renderCertificate(layout, node, paragraphs, i++);
        }

        removeLastParagraph(paragraphs);
        return layout;
    }

    private View renderCertificate(View layout, XMLNode certificateNode, List<Integer> paragraphs, int nLevel){
        // The path becomes [file, certificates section, position].
        paragraphs.add(nLevel);

        View pdfSignCert = inflater.inflate(R.layout.verify_pdf_template_certificate_row, null, false);
        String signatoryName = XMLNodeListUtils.getSubjectFullName(certificateNode);
        try {
            if(signatoryName==null || signatoryName.isEmpty()){
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(certificateNode.certificate);
                signatoryName = cryptokiCertificate.getSubjectName();
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        //set title
        TextView certificateName = pdfSignCert.findViewById(R.id.signingcertificate_label);
        // The title gets the path, the position and the name, like the signature and timestamp
        // labels.
        String labelText = String.format(ctx.getString(R.string.signingcertificate_label), renderParagraphs(paragraphs), nLevel, signatoryName);
        certificateName.setText(fromHtml(labelText));

        //Verify_Certificate_Signatory
        TextView verifyCertificateSignatory = pdfSignCert.findViewById(R.id.signingcertificate_name);
        String verifyCertificateSignatoryText = String.format(ctx.getString(R.string.signingcertificate_name), signatoryName);
        verifyCertificateSignatory.setText(fromHtml(verifyCertificateSignatoryText));

        //Verify_Certificate_CF
        TextView verifyCFCertificateSignatory = pdfSignCert.findViewById(R.id.signingcertificate_cf);
        String verifyCFCertificateSignatoryText = String.format(ctx.getString(R.string.signingcertificate_cf), this.getOrNa(certificateNode.subject.get("SER")));
        // The serial row falls back to SERIALNUMBER from the certificate, and the text is replaced
        // only when that value is non-empty. The country row below does the same with C.
        if(verifyCFCertificateSignatoryText.contains(ctx.getString(R.string.not_available))){
            try {
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(certificateNode.certificate);
                String subjectSerial = cryptokiCertificate.getSubjectValue(BCStyle.SERIALNUMBER);
                if(subjectSerial!=null && !subjectSerial.isEmpty()){
                    verifyCFCertificateSignatoryText = String.format(ctx.getString(R.string.signingcertificate_cf), subjectSerial);
                }
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
        verifyCFCertificateSignatory.setText(fromHtml(verifyCFCertificateSignatoryText));

        //Verify_Certificate_Organization
        TextView verifyCertificateIssuerOrganization = pdfSignCert.findViewById(R.id.signingcertificate_organization);
        // Reads the O entry of the subject, not of the issuer.
        String verifyCertificateIssuerOrganizationText = String.format(ctx.getString(R.string.signingcertificate_organization), this.getOrNa(certificateNode.subject.get("O")));
        verifyCertificateIssuerOrganization.setText(fromHtml(verifyCertificateIssuerOrganizationText));

        //Verify_Certificate_Country
        TextView verifyCertificateIssuerCountry = pdfSignCert.findViewById(R.id.signingcertificate_country);
        String verifyCertificateIssuerCountryText = String.format(ctx.getString(R.string.signingcertificate_country), this.getOrNa(certificateNode.subject.get("C")));
        if(verifyCertificateIssuerCountryText.contains(ctx.getString(R.string.not_available))){
            try {
                CryptokiCertificate cryptokiCertificate = new CryptokiCertificate(certificateNode.certificate);
                String subjectCountry = cryptokiCertificate.getSubjectValue(BCStyle.C);
                if(subjectCountry!=null && !subjectCountry.isEmpty()){
                    verifyCertificateIssuerCountryText = String.format(ctx.getString(R.string.signingcertificate_country), subjectCountry);
                }
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
        verifyCertificateIssuerCountry.setText(fromHtml(verifyCertificateIssuerCountryText));

        //Verify_Certificate_Serial
        String serialText = getStringIfValueExists(certificateNode.textnodes, "serial", serialFormatter);
        // The serial is split into byte pairs; an absent serial gives "", which is turned into
        // null so getOrNa shows not available.
        TextView verifyCertificateSerial = pdfSignCert.findViewById(R.id.signingcertificate_serial);
        String verifyCertificateSerialText = String.format(ctx.getString(R.string.signingcertificate_serial), this.getOrNa(serialText.isEmpty()?null:serialText));
        verifyCertificateSerial.setText(fromHtml(verifyCertificateSerialText));

        //Verify_Certificate_ReleasedBy
        TextView verifyCertificateIssuer = pdfSignCert.findViewById(R.id.signingcertificate_releasedby);
        String verifyCertificateIssuerInfo = getIssuerFullName(certificateNode);
        verifyCertificateIssuer.setText(fromHtml(String.format(ctx.getString(R.string.signingcertificate_releasedby), verifyCertificateIssuerInfo)));

        //Verify_Certificate_Key_Usages
        X509Certificate x509Certificate = certificateNode.certificate;
        // A null certificate or missing extension leaves the text empty, which becomes not
        // available. Each set bit adds the label at its index, so bits 0 and 1 give the first two
        // labels joined by ", ".
        String keyUsagesToDisplay = "";
        if(x509Certificate!=null){
            boolean[] keyUsages = x509Certificate.getKeyUsage();
            if(keyUsages!=null){
                int count = 0;
                for(boolean status: keyUsages){
                    if(status){
                        if(!keyUsagesToDisplay.equals("")){
                            keyUsagesToDisplay+=", ";
                        }
                        keyUsagesToDisplay+=this.keyUsages[count];
                    }
                    count++;
                }
            }
        }
        if(keyUsagesToDisplay.equals("")){
            keyUsagesToDisplay = ctx.getString(R.string.not_available);
        }
        TextView verifyKeyUsages = pdfSignCert.findViewById(R.id.signingcertificate_keyusages);
        String verifyKeyUsagesMsg = String.format(ctx.getString(R.string.signingcertificate_keyusages), keyUsagesToDisplay);
        verifyKeyUsages.setText(fromHtml(verifyKeyUsagesMsg));

        //Verify_Certificate_Extended_Key_Usages
        TextView verifyExtKeyUsages = pdfSignCert.findViewById(R.id.signingcertificate_extendendkeyusages);
        String extKeyUsagesToDisplay = "";
        if(x509Certificate!=null){
            try{
                // Each OID is mapped by OIDS.getOID to a resource name. Any exception, such as a
                // name with no matching resource, stops the loop and keeps what was joined so far;
                // an empty result shows not available.
                List<String> keyUsageList = x509Certificate.getExtendedKeyUsage();
                if(keyUsageList!=null){
                    for(String oid: keyUsageList){
                        if(!extKeyUsagesToDisplay.equals("")){
                            extKeyUsagesToDisplay+=", ";
                        }
                        extKeyUsagesToDisplay+=getStringResourceByName(OIDS.getOID(oid));
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(extKeyUsagesToDisplay.equals("")){
            extKeyUsagesToDisplay = ctx.getString(R.string.not_available);
        }
        String extendendKeyUsagesMsg = String.format(ctx.getString(R.string.signingcertificate_extendendkeyusages), extKeyUsagesToDisplay);
        verifyExtKeyUsages.setText(fromHtml(extendendKeyUsagesMsg));

        //Verify_Certificate_Validity
        Pair<String, String> notBefore = new Pair<>("UTCTime", certificateNode.textnodes.get("certNotBefore"));
        // Both bounds are read as UTCTime and formatted with the date-time pattern; a bound that
        // fails to parse shows dashes.
        Pair<String, String> notAfter = new Pair<>("UTCTime", certificateNode.textnodes.get("certNotAfter"));
        TextView validity = pdfSignCert.findViewById(R.id.signingcertificate_validity);
        String validityText = String.format(ctx.getString(R.string.signingcertificate_validity), formatVerifyDateTime(notBefore), formatVerifyDateTime(notAfter));
        validity.setText(fromHtml(validityText));

        //Verify_Certificate_Certificate_Revocation_Status
        TextView certificateRevocationStatus = pdfSignCert.findViewById(R.id.signingcertificate_revocationstatus);
        //VALID
        String certificateRevocationStatusText = String.format(ctx.getString(R.string.signingcertificate_revocationstatus), ctx.getString(R.string.valid));

        // Defaults to valid. Revoked is checked first, so it wins when both revoked and unknown
        // errors are present.
        if(certificateNode.detailedErrors.errors.containsKey("ERROR_CERT_REVOKED")){
            //REVOKED
            certificateRevocationStatusText = String.format(ctx.getString(R.string.signingcertificate_revocationstatus), ctx.getString(R.string.revoked));
        } else if(certificateNode.detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN")){
            //UNKNOWN
            certificateRevocationStatusText = String.format(ctx.getString(R.string.signingcertificate_revocationstatus), ctx.getString(R.string.unknown));
        }

        certificateRevocationStatus.setText(fromHtml(certificateRevocationStatusText));

        //VERIFY HTTP STATUS CODES FOR NETWORK ISSUES
        TextView verifyHttpStatusCode = pdfSignCert.findViewById(R.id.signingcertificate_networkerror);
        // Hidden by default and shown only for codes 400 through 509 inclusive, with the code in
        // the message.
        verifyHttpStatusCode.setVisibility(View.GONE);
        int volHttpStatusCode = XMLNodeListUtils.getVolHttpStatusCode(certificateNode);
        if(volHttpStatusCode>=400 && volHttpStatusCode<=509){
            //there was a Network problem while retrieving revocation status
            verifyHttpStatusCode.setText(fromHtml(String.format(ctx.getString(R.string.network_error_occurred), volHttpStatusCode)));
            verifyHttpStatusCode.setVisibility(View.VISIBLE);
        }

        removeLastParagraph(paragraphs);

        return copyIfCanAddView(layout, pdfSignCert);
    }


    /**
     * getIdentifier returns 0 when no string resource has that name, and getString then throws,
     * which the extended key usage loop catches.
     */
    private String getStringResourceByName(String aString)
    {
        String packageName = ctx.getPackageName();
        int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
        return ctx.getString(resId);
    }

    /**
     * Returns "" when the key is absent; the formatter runs only on values that are present.
     */
    private String getStringIfValueExists(HashMap<String,String> source, String key, Formatter formatter) {
        String t = "";
        if (source.containsKey(key)) {
            t = source.get(key);
            if (formatter != null)
                t = formatter.format(t);
        }
        return t;
    }

    /**
     * Returns -1 for an absent key or non-numeric text, since "" also fails to parse.
     */
    private int getIntIfValueExists(HashMap<String,String> source, String key, Formatter formatter) {
        String t = getStringIfValueExists(source, key, formatter);
        int n = -1;
        try {
            n = Integer.parseInt(t);
        } catch (NumberFormatException ex) {
            // do nothing, as n is already initialized to -1
        }
        return n;
    }

    /**
     * Sets "" when the key is absent.
     */
    private void setTextIfValueExists(TextView view, HashMap<String,String> source, String key, Formatter formatter) {
        view.setText(this.getStringIfValueExists(source, key, formatter));
    }

    /**
     * Copy the template into the layout, first moving to a new pdf page if it does not fit.
     * @param layout
     * @param template
     */
    private View copyIfCanAddView(View layout, View template){
        // On overflow, the current layout is drawn as a finished page and replaced by an empty
        // one, so callers must keep the returned layout. A template taller than a page is still
        // added to the fresh page.
        if(canAddView(layout,template)==false){
            createNewPdfPage(layout);
            layout = createPdfPageLayout();
        }
        copyToView(layout, template);
        return layout;
    }

    /**
     * The template is measured unconstrained for its natural height. The raw sizes passed for the
     * layout have zero mode bits, which MeasureSpec reads as UNSPECIFIED, so the layout reports
     * its content height. The test is strict: a block that exactly fills the rest moves to a new
     * page.
     */
    private boolean canAddView(View layout, View template ){
        template.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        layout.measure(A4WIDTH, A4HEIGHT);
        this.setPadding(layout, PDFPADDING);
        return (template.getMeasuredHeight() +layout.getMeasuredHeight()) < A4HEIGHT;
    }

    /**
     * A view can have only one parent, and addView throws if it already has one. Detaching first
     * is also what lets the summary table move to a new page's layout.
     */
    private void copyToView(View layout, View template){
        if(template.getParent()!=null)
            ((ViewGroup)template.getParent()).removeView(template);
        ((LinearLayout)layout).addView(template);
    }

    /**
     * Lays the column out at full page size and draws it onto a new page's canvas. PdfDocument
     * allows one open page at a time, and finishPage closes it before the counter advances.
     */
    private void createNewPdfPage(View layout ){
        layout.measure(A4WIDTH, A4HEIGHT);
        this.setPadding(layout, PDFPADDING);
        layout.layout(0, 0, A4WIDTH, A4HEIGHT);
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4WIDTH, A4HEIGHT,this.pageNumber).create();
        PdfDocument.Page page = this.document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        layout.draw(canvas);
        document.finishPage(page);
        this.pageNumber++;
    }

    /**
     * A fresh vertical column for each page, as wide as the content area between the paddings.
     */
    private View createPdfPageLayout(){
        LinearLayout pdfLayout = new LinearLayout(ctx);
        pdfLayout.setOrientation(LinearLayout.VERTICAL);
        pdfLayout.setLayoutParams(new LinearLayout.LayoutParams(A4WIDTH - 2 * PDFPADDING, ViewGroup.LayoutParams.MATCH_PARENT));
        return pdfLayout;
    }


    private String formatDateTime(Date date) {
        return DateTimeUtils.formatDateTime(date,
                ConfigurationManager.getPatternDateFormatterForTime(this.ctx),
                ConfigurationManager.getTimeZone(this.ctx));
    }

    /**
     * Formats with the configured date pattern and time zone.
     */
    private String formatDate(Date date) {
        return DateTimeUtils.formatDateTime(date,
                ConfigurationManager.getPatternDateFormatterForDate(this.ctx),
                ConfigurationManager.getTimeZone(this.ctx));
    }

    /**
     * Formats with the configured time pattern and time zone.
     */
    private String formatTime(Date date) {
        return DateTimeUtils.formatDateTime(date,
                ConfigurationManager.getPatternDateFormatterForTime(this.ctx),
                ConfigurationManager.getTimeZone(this.ctx));
    }

    /**
     * Only "UTCTime" pairs are parsed: twelve digits, two each for year, month, day, hour, minute
     * and second, read in UTC and reformatted with the given pattern in the configured time zone.
     * Other kinds come back unchanged, and a parse failure gives "------".
     */
    private String formatVerifyDate(Pair<String, String> stringPair, String pattern) {
        String formatted = stringPair.second;
        try{
            if(stringPair.first.equals("UTCTime")){
                SimpleDateFormat dateFormat= new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse(stringPair.second);
                formatted = DateTimeUtils.formatDateTime(date, pattern, ConfigurationManager.getTimeZone(this.ctx));
            }
        }catch(ParseException ex){
            ex.printStackTrace();
            formatted = "------";
        }
        return formatted;

    }

    private String formatVerifyDateTime(Pair<String, String> stringPair) {
        return formatVerifyDate(stringPair, ConfigurationManager.getPatternDateFormatterForDateTime(this.ctx));
    }

    private String formatVerifyDate(Pair<String, String> stringPair) {
        return formatVerifyDate(stringPair, ConfigurationManager.getPatternDateFormatterForDate(this.ctx));
    }

    private String formatVerifyTime(Pair<String, String> stringPair) {
        return formatVerifyDate(stringPair, ConfigurationManager.getPatternDateFormatterForTime(this.ctx));
    }

    /**
     * Gets a string from a specified HTML, according to the current Android API version
     *
     * @param html
     * @return the final string with eventually removed HTML tags
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html){
        Spanned result;
        // FROM_HTML_MODE_LEGACY exists from API 24, where the one-argument form is deprecated;
        // older versions have only that form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }


    private PdfDocument getPDFDocument(){
        return this.document;
    }

    /**
     * Callers test the result for the not-available text with contains to decide whether to read
     * the value from the certificate instead.
     */
    private String getOrNa(String input){
        if(input==null) {
            input = ctx.getString(R.string.not_available);
        }
        return input;
    }

    /**
     * CN is preferred, then O. The last branch runs only when both are missing, so its CN and O
     * parts are empty and OU and C are appended, each after ", ". For example, OU "Unit" and C
     * "IT" alone give ", Unit, IT", and no entries give "".
     */
    private String getIssuerFullName(XMLNode node){
        return (
            (node.issuer.get("CN") != null) ?
                    node.issuer.get("CN") :
                    (node.issuer.get("O") != null) ?
                            node.issuer.get("O") :
                            (node.issuer.get("CN") != null ? node.issuer.get("CN") : "")
                                    + (node.issuer.get("O") != null ? ", " + node.issuer.get("O") : "")
                                    + (node.issuer.get("OU") != null ? ", " + node.issuer.get("OU") : "")
                                    + (node.issuer.get("C") != null ? ", " + node.issuer.get("C") : "")
        );
    }

    /**
     * Changes margins only when the layout params support them; otherwise it does nothing.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    private void setPadding(View v, int padding){
        v.setPadding(padding, padding, padding, padding);
    }

    /**
     * Helper to extract certificate subject full name
     * @param node
     * @return
     *      The certificate subject full name
     */
    private String getSubjectFullName(XMLNode node, Boolean includeLevel) {
        // GN and SN are joined with a space and replaced by CN when present, so "A" and "B" give
        // "A B" and SN alone gives " B". includeLevel adds signatureLevel + 1 and " - " in front,
        // so level 0 gives "1 - ".
        String commonName,
                subjectGN = node.subject.get("GN"),
                subjectSN = node.subject.get("SN");
        subjectGN = (subjectGN != null ? subjectGN : "");
        subjectSN = (subjectSN != null ? (" " + subjectSN) : "");
        commonName = subjectGN + subjectSN;
        if(node.subject.get("CN") != null) {
            commonName = node.subject.get("CN");
        }
        return (includeLevel ? (node.signatureLevel + 1) + " - " : "") + commonName;
    }


}
