package unnamed;

 /**
  * Carries no state; the two constants are told apart only by identity.
  */
 public final class UploadMode {

    public static final UploadMode PUBLIC  = new UploadMode();
    public static final UploadMode PRIVATE = new UploadMode();
}
