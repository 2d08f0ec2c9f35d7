package se.brisatra.quizkampen.models;

/**
 * One kind of complaint a reviewer can file against a question: its id and its label.
 */
public class QkCqmComplaintData {
	public final String complaintType;
	public final String complaintText;

	public QkCqmComplaintData(String complaintType, String complaintText) {
		this.complaintType = complaintType;
		this.complaintText = complaintText;
	}
}
