/* Stand-in: an empty shared library. It satisfies System.loadLibrary("mupdf_java") (the MuPDF
 * stand-in's pages are drawn in Java) and, linked to SoftHSM2, becomes libmwlibrary.so, whose
 * C_* symbols JNA then finds in SoftHSM2's PKCS#11 library. */
