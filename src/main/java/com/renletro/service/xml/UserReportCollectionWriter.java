/*
 * Writes user reports as a user-reports element holding one link per report. Data may be a
 * UserReportCollection, whose listed reports are used when the list is not null, or a plain
 * collection, from which only UserReport elements are written. Any other input yields an empty
 * element. Each link is named after its report, carries the user-report rel, is titled with the
 * report's description, and gets an href that URIHelper builds from the base URI, the segment
 * reports and the report name.
 */
package com.renletro.service.xml;

import com.renletro.error.UserReport;
import com.renletro.error.UserReportCollection;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.microformats.xml.LinkWriter;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.DefaultXMLWriter;
import com.renletro.utils.xml.XMLSerializer;

import java.io.IOException;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

public class UserReportCollectionWriter extends DefaultXMLWriter {

    private final LinkWriter delegate;

    /**
     * Null when the no-argument constructor is used; it is still passed as the first segment to
     * URIHelper.buildURI.
     */
    private String baseURI;

    public UserReportCollectionWriter() {
        this.delegate = new LinkWriter();
    }

    public UserReportCollectionWriter(String baseURI) {
        this.baseURI = baseURI;
        this.delegate = new LinkWriter();
    }

    /**
     * Writes the collection of reports to XML.
     */
    @Override
    public void write(Object data, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        pullSerializer.startTag("user-reports");
        if (data instanceof UserReportCollection) {
            Collection<UserReport> reports = ((UserReportCollection) data).listUserReports();
            if (null != reports) {
                for (UserReport report : reports) {
                    writeReport(report, pullSerializer);
                } 
            }
        } else if (data instanceof Collection) {
            Collection<?> col = (Collection<?>) data;
            // Elements that are not UserReport instances, nulls included, are skipped without
            // error.
            for (Object report : col) {
                if (report instanceof UserReport) {
                    writeReport((UserReport) report, pullSerializer);
                }
            }
        }
        pullSerializer.endTag();

        if (autoFlush) {
            pullSerializer.flush();
        }
    }

    private void writeReport(UserReport report, XMLSerializer pullSerializer) throws IOException, XMLStreamException {
        Link link = new Link()
            .name(report.getName())
            .href(URIHelper.buildURI(new CharSequence[]{baseURI, "reports", report.getName()}))
            .rel("user-report")
            .title(report.getDescription());
        // A fresh Link is built for each report and handed to the shared LinkWriter, which writes
        // it inside the open user-reports tag.
        delegate.write(link, pullSerializer);
    }
}
