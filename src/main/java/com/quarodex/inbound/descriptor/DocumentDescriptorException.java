package com.quarodex.inbound.descriptor;

/**
 * Exception associated with a DocumentDescriptor.
 */
public class DocumentDescriptorException extends Exception
{

  /**
   * Constuctor.
   */
  public DocumentDescriptorException()
  {
  }

  /**
   * Constuctor.
   *
   * @param message   Contains details about the exception.
   */
  public DocumentDescriptorException(String message)
  {
    // Only the message is kept; no cause is stored.
    super(message);
  }

}
