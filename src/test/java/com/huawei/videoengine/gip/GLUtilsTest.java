/*
 * Checks GLUtils.ellipseMap read as a row-major table of 59 rows by 61 columns: 255 at the centre
 * cell, 0 at the edge midpoints and corners, every value within 0 to 255, point-symmetric about
 * the centre, and never falling from left to right up to the centre column.
 */
package com.huawei.videoengine.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLUtilsTest {
    private static final int ROWS = 59;
    private static final int COLUMNS = 61;

    private static int weight(int row, int column) {
        // Row-major index: the centre cell at row 29, column 30 is entry 29 * 61 + 30 = 1799.
        return GLUtils.ellipseMap[row * COLUMNS + column];
    }

    @Test
    public void ellipseMapFillsTheChromaBoxWithAnEllipsePeakingAtItsCentre() {
        assertEquals(ROWS * COLUMNS, GLUtils.ellipseMap.length);
        assertEquals(255, weight(29, 30));
        assertEquals(0, weight(0, 30));
        assertEquals(0, weight(29, 0));
        assertEquals(0, weight(0, 0));
        assertEquals(0, weight(ROWS - 1, COLUMNS - 1));
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int value = weight(row, column);
                assertTrue(value >= 0 && value <= 255);
                assertEquals(value, weight(ROWS - 1 - row, COLUMNS - 1 - column));
                if (column > 0 && column <= 30) {
                    assertTrue(value >= weight(row, column - 1));
                }
            }
        }
    }
}
