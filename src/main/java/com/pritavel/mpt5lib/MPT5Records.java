/*
 * Plain data records filled from device replies. All but GpsCoordinate are inner classes, so each
 * needs an enclosing MPT5Records object, as in new MPT5Records().new DriverInfo(). GpsCoordinate
 * is static; it parses its own 11-byte layout and converts raw values to signed degrees.
 */
package com.pritavel.mpt5lib;

public class MPT5Records {

    public class DriverInfo {
        public String name = "";
        public int status = 0;
        public int count = 0;
        public int pin = 0;
        public int cardId = 0;
        public int shift = 0;
    }

    public class PriceInfo {
        public double amount = 0;
        public String label = "";
    }

    public class DriveStatistics {
        public byte index = 0;
        public boolean active = false;
        public double totalDistance = 0.0;
        public double totalTime = 0.0;
        public double pricePerKm = 0.0;
        public double pricePerMin = 0.0;
        public double tariffSum = 0.0;
    }

    public class TimeRange {
        int startHour = 1;
        int startMinute = 1;
        int endHour = 0;
        int endMinute = 0;
        int dayType = 0;
        int zone = 0;

        /**
         * Copies six consecutive signed bytes from offset in field order; a byte of 128 or more
         * arrives negative, and mem must hold offset plus 6 bytes.
         */
        TimeRange(byte[] mem, int offset) {
            this.startHour = mem[offset];
            this.startMinute = mem[offset + 1];
            this.endHour = mem[offset + 2];
            this.endMinute = mem[offset + 3];
            this.dayType = mem[offset + 4];
            this.zone = mem[offset + 5];
        }

        /**
         * The no-argument form gives a start of 1:01 and an end of 0:00, the same as the field
         * defaults.
         */
        TimeRange() {
            this.startHour = 1;
            this.startMinute = 1;
            this.endHour = 0;
            this.endMinute = 0;
            this.dayType = 0;
            this.zone = 0;
        }
    }

    public static class GpsCoordinate {
        public int latitude = 0;
        /**
         * With the default codes getLatitude keeps its sign and getLongitude negates, and both
         * still give zero for the zero raw values.
         */
        public int latHemisphere = 78;
        public int longitude = 0;
        public int lonHemisphere = 87;
        public int flags = 0;

        public GpsCoordinate() {
            this.latitude = 0;
            this.latHemisphere = 78;
            this.longitude = 0;
            this.lonHemisphere = 87;
            this.flags = 0;
        }

        // Raw values are divided by 600000 to get degrees; 'S' (83) gives a negative latitude
        public double getLatitude() {
            double raw = ((double) this.latitude) * 1.0d;
            // Example: raw 30000000 gives 50.0 degrees, or -50.0 when latHemisphere is 83.
            double degrees = raw / 600000.0d;
            if (this.latHemisphere == 83) {
                return degrees * -1.0d;
            }
            return degrees;
        }

        // 'W' (87) gives a negative longitude
        public double getLongitude() {
            double raw = ((double) this.longitude) * 1.0d;
            double degrees = raw / 600000.0d;
            if (this.lonHemisphere == 87) {
                return degrees * -1.0d;
            }
            return degrees;
        }

        /**
         * Reads the 11-byte layout from index 0: latitude in bytes 0 to 3, most significant first,
         * hemisphere at 4, longitude in 5 to 8, hemisphere at 9 and flags at 10. Bytes 00 01 00 00
         * give 65536, and a first byte of 128 or more wraps the int negative.
         */
        public void parseCoordinates(byte[] mem) {
            GpsCoordinate c = new GpsCoordinate();
            this.latitude = ((mem[0] & 255) * 16777216) + ((mem[1] & 255) * 65536) + ((mem[2] & 255) * 256) + (mem[3] & 255);
            this.latHemisphere = mem[4];
            this.longitude = ((mem[5] & 255) * 16777216) + ((mem[6] & 255) * 65536) + ((mem[7] & 255) * 256) + (mem[8] & 255);
            this.lonHemisphere = mem[9];
            this.flags = mem[10];
        }

        /**
         * Same layout as parseCoordinates but starting at offset, so mem needs offset plus 11
         * bytes.
         */
        public void parseCoordinatesAt(byte[] mem, int offset) {
            GpsCoordinate c = new GpsCoordinate();
            this.latitude = ((mem[offset + 0] & 255) * 16777216) + ((mem[offset + 1] & 255) * 65536) + ((mem[offset + 2] & 255) * 256) + (mem[offset + 3] & 255);
            this.latHemisphere = mem[offset + 4];
            this.longitude = ((mem[offset + 5] & 255) * 16777216) + ((mem[offset + 6] & 255) * 65536) + ((mem[offset + 7] & 255) * 256) + (mem[offset + 8] & 255);
            this.lonHemisphere = mem[offset + 9];
            this.flags = mem[offset + 10];
        }

        /**
         * Copies all five fields into receiver, so the caller passes the object it wants filled.
         */
        public void copyTo(GpsCoordinate receiver) {
            receiver.latHemisphere = this.latHemisphere;
            receiver.latitude = this.latitude;
            receiver.lonHemisphere = this.lonHemisphere;
            receiver.longitude = this.longitude;
            receiver.flags = this.flags;
        }
    }

    public class NameRecord {
        public String name = "";
    }

    public class TaxiDataRecord {
        public int pageNumber;
        public String plate = "";
        public String cityCode = "";
        public double tipAmount;
        public double extraFare;
        public double discount;
        public double finalFare;
        public double totalFare;
        public double distanceKm;
        public double waitingFare;
        public double tariffRate;
        public ReceiptListModule.JourneyTypeIDs journeyType;
        public String driverName = "";
        public String vehicleId = "";
        public TimeRange startPoint = new TimeRange();
        public TimeRange endPoint = new TimeRange();
        /**
         * Fixed at 13 bytes when the record is created.
         */
        public byte[] rawBytes = new byte[13];
        public String licenseNo = "";
        public String companyName = "";
        public String receiptNo = "";
        public String cardNo = "";
        public boolean paid;
        public String note = "";
        public GpsCoordinate startTime = new GpsCoordinate();
        public GpsCoordinate endTime = new GpsCoordinate();
    }

}
