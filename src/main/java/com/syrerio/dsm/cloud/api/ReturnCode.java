/*
 * Gives each outcome a cloud provider implementation can report a fixed integer code, and converts
 * integers back to constants. The HTTP_ constants use three-digit status-style numbers,
 * HTTP_Unknown uses 1000, and higher ranges group connection, permission, bucket, transfer and
 * internal failures.
 */
package com.syrerio.dsm.cloud.api;

/**
 * Defines the return codes that the cloud provider API should expect from its
 * implementation.
 */
public enum ReturnCode {

	Success(0),
	NotConnected(1),
	NoProviderAPI(10),
	BadCloudLocation(100),
	HTTP_MovedPermanently(301),
	HTTP_BadRequest(400),
	HTTP_Unauthorized(401),
	HTTP_Forbidden(403),
	HTTP_NotFound(404),
	HTTP_MethodNotFound(405),
	HTTP_NotAcceptable(406),
	HTTP_ProxyAuthenticationRequired(407),
	HTTP_RequestTimeout(408),
	HTTP_Conflict(409),
	HTTP_Gone(410),
	HTTP_LengthRequired(411),
	HTTP_PreconditionFailed(412),
	HTTP_RequestEntityTooLarge(413),
	HTTP_RangeNotSatisfiable(416),
	HTTP_UnavailableForLegalReasons(451),
	HTTP_InternalError(500),
	HTTP_CredentialError(501),
	HTTP_503Error(503),
	HTTP_InsufficientStorageError(507),
	HTTP_Unknown(1000),
	InvalidArgument(1001),
	ProcessCanceled(1052),
	CloudWriteError(2901),
	ContainerNotFoundException(2911),
	MoreResults(2912),
	NoCloudContainerTemplate(2913),
	CloudInvalidUrl(2914),
	ObjectDamaged(2916),
	PrefixBasedListingNotSupported(2918),
	ObjectMissing(2921),
	InvalidObjectState(2922),
	CloudStreamResetException(2923),
	CloudInvalidStageTier(2924),
	CloudObjectLockNotAllowed(2926),
	ProtocolException_NoContainer(9100),
	ConnectException_LostConnection(9101),
	InjectorCreationError(9102),
	ReadNotAllowed(9200),
	WriteNotAllowed(9201),
	DeleteNotAllowed(9202),
	ListNotAllowed(9203),
	BucketCreationNotAllowed(9204),
	ContainerCreationNotAllowed(9205),
	UnableToBindPort(9206),
	SSLError(9207),
	IllegalArgument(9300),
	BucketNameNotAuthorized(9301),
	BucketNameAvailable(9302),
	BucketDoesNotExistAndWillNotCreateIt(9303),
	TransferCanceled(9400),
	TransferFailed(9401),
	InternalError(9991),
	JVM_InternalError(9999);

	/**
	 * Set once by the constructor. getValue returns it, and lookupHTTPStatus compares against it.
	 */
	private int value;

	ReturnCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans all constants in declaration order and returns the one whose value equals the
	 * argument, so non-HTTP codes also resolve: 404 gives HTTP_NotFound and 9400 gives
	 * TransferCanceled. A number with no constant, such as 402, falls back to HTTP_Unknown.
	 */
	public static ReturnCode lookupHTTPStatus(int value) {
		for (ReturnCode rc : ReturnCode.values()) {
			if (rc.getValue() == value) {
				return rc;
			}
		}
		return HTTP_Unknown;
	}

}
