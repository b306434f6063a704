package com.sonar.ucfg;

/**
 * Stand-in for the analysis engine's UCFG library: a range of lines and offsets in a file.
 */
public class LocationInFile {
  final String fileId;
  final int startLine;
  final int startLineOffset;
  final int endLine;
  final int endLineOffset;

  public LocationInFile(String fileId, int startLine, int startLineOffset, int endLine, int endLineOffset) {
    this.fileId = fileId;
    this.startLine = startLine;
    this.startLineOffset = startLineOffset;
    this.endLine = endLine;
    this.endLineOffset = endLineOffset;
  }
}
