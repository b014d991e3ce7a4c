/*
 * Decodes a MaxiCode symbol from a pure image, meaning one that shows only the barcode, upright.
 * decode rejects any call that lacks the PURE_BARCODE hint. extractMatrix then samples the
 * binarized image into the 30-by-33 module grid, and the Decoder turns that grid into text and
 * bytes. The result carries no corner points, plus the error correction level when the decoder
 * reports one.
 */
package app.barcode.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {
  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
  private final Decoder decoder = new Decoder();

  @Override
  public void reset() {
    //no-op
  }

  /**
   * Scales the box around all set pixels onto the grid and reads the pixel at each cell's centre;
   * nothing is located or rotated, so the symbol must fill that box.
   */
  private static BitMatrix extractMatrix(BitMatrix image) throws NotFoundException {

    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];
    int matrixWidth = 30;
    int matrixHeight = 33;

    BitMatrix matrix = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      // For a box 330 pixels high, row 0 reads (0 + 165) / 33 = 5 pixels below top.
      int iy = (y * height + height / 2) / matrixHeight + top;
      for (int x = 0; x < matrixWidth; x++) {
        // odd rows are shifted by half a module
        int ix = Math.min((x * width + width / 2 + (y & 1) * width / 2) / matrixWidth, width - 1) + left;
        if (image.get(ix, iy)) {
          matrix.set(x, y);
        }
      }
    }
    return matrix;
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // Only pure images are handled, so without the hint nothing is sampled.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }

    BitMatrix bits = extractMatrix(image.getBlackMatrix());
    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), EMPTY_POINTS,
                               BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

}
