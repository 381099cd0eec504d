/*
 * Holds one snapshot of a read loop's cumulative counters and elapsed time, compared and hashed by
 * value over all five fields.
 */
package app.audio;

public final class ReadStats {
   public final long totalBytes;
   public final long packets;
   public final long timeouts;
   public final long errors;
   /**
    * Milliseconds since the read loop started, not since the previous snapshot.
    */
   public final long elapsedMs;

   public ReadStats(long totalBytes, long packets, long timeouts, long errors, long elapsedMs) {
      this.totalBytes = totalBytes;
      this.packets = packets;
      this.timeouts = timeouts;
      this.errors = errors;
      this.elapsedMs = elapsedMs;
   }

   @Override
   public final boolean equals(Object obj) {
      // The same instance is equal to itself; otherwise a null or non-ReadStats argument is
      // unequal. The fields are compared in declaration order, stopping at the first difference.
      if (this != obj) {
         if (!(obj instanceof ReadStats)) {
            return false;
         }

         ReadStats other = (ReadStats) obj;
         if (this.totalBytes != other.totalBytes) {
            return false;
         }

         if (this.packets != other.packets) {
            return false;
         }

         if (this.timeouts != other.timeouts) {
            return false;
         }

         if (this.errors != other.errors) {
            return false;
         }

         if (this.elapsedMs != other.elapsedMs) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Folds the five long hashes with the usual multiplier of 31 in field order, so equal
      // snapshots get equal hashes.
      return (((Long.hashCode(this.totalBytes) * 31 + Long.hashCode(this.packets)) * 31 + Long.hashCode(this.timeouts)) * 31 + Long.hashCode(this.errors)) * 31 + Long.hashCode(this.elapsedMs);
   }

   @Override
   public final String toString() {
      // Produces, for example, ReadStats(totalBytes=4096, packets=8, timeouts=0, errors=0,
      // elapsedMs=1000).
      StringBuilder builder = new StringBuilder("ReadStats(totalBytes=");
      builder.append(this.totalBytes);
      builder.append(", packets=");
      builder.append(this.packets);
      builder.append(", timeouts=");
      builder.append(this.timeouts);
      builder.append(", errors=");
      builder.append(this.errors);
      builder.append(", elapsedMs=");
      builder.append(this.elapsedMs);
      builder.append(')');
      return builder.toString();
   }
}
